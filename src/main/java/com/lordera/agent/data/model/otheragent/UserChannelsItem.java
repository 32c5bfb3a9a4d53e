package com.lordera.agent.data.model.otheragent;

import com.lordera.agent.data.model.channel.BaseChannelsItem;

/**
 * A channel an agent is assigned to, with the fields every channel entry has.
 */
public class UserChannelsItem extends BaseChannelsItem {
}
