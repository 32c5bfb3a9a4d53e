package com.lordera.agent.data.model.account;

/**
 * Session record kept by SharedDataLocal under the "sessional" key. No field of it is read back yet.
 */
public class SessionalData {
}
