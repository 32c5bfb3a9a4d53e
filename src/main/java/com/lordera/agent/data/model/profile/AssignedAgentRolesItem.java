package com.lordera.agent.data.model.profile;

import com.lordera.agent.data.model.otheragent.UserRolesItem;

/**
 * A role assigned to the signed-in agent: the same entry as a role in the agent lists.
 */
public class AssignedAgentRolesItem extends UserRolesItem {
}
