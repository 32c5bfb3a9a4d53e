package com.lordera.agent.data.model.account;

/**
 * Account record kept by SharedDataLocal under the "account" key. No field of it is read back yet.
 */
public class Account {
}
