package com.lordera.agent.data.model.eligible;

/**
 * A division listed with an eligibility answer. The app reads none of its fields.
 */
public class DivisionsItem {
}
