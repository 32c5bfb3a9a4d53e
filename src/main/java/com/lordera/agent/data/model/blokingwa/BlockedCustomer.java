package com.lordera.agent.data.model.blokingwa;

/**
 * The customer a block/unblock request acted on. The app reads none of its fields.
 */
public class BlockedCustomer {
}
