package com.lordera.agent.data.model.addagent;

import com.lordera.agent.data.model.otheragent.AgentsItem;

/**
 * The agent just added to a room. It has the same fields as an entry of the agent lists.
 */
public class AddedAgent extends AgentsItem {
}
