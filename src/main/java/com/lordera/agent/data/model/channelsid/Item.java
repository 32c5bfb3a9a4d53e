package com.lordera.agent.data.model.channelsid;

import com.lordera.agent.data.model.channel.BaseChannelsItem;

/**
 * One channel of a ChannelsId list; only its id is stored.
 */
public class Item extends BaseChannelsItem {
}
