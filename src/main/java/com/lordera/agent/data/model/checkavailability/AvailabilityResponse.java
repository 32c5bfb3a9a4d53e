package com.lordera.agent.data.model.checkavailability;

import com.lordera.agent.data.model.setavailability.SetAvailablilityResponse;

/**
 * Answer of the check-availability request. It has the shape of the set-availability answer:
 * the agent under "data", read for data.is_available.
 */
public class AvailabilityResponse extends SetAvailablilityResponse {
}
