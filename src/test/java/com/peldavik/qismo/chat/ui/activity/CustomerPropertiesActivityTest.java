/*
 * Both tests open room 101's info as user 1 through openInfo, wait until the properties summary
 * contains "2", and then open CustomerPropertiesActivity. Each test finds a property row by its
 * shown title and types into its value field. It then checks the change button's visibility and
 * reads back what the server's properties API has stored.
 */
package com.peldavik.qismo.chat.ui.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.google.gson.JsonArray;
import com.peldavik.qismo.chat.R;

import org.junit.Test;

/** The customer's properties: the change button shows only for a changed value, and a change is stored. */
public class CustomerPropertiesActivityTest extends RoomActionTestCase {

    @Test
    public void adminChangesACustomerProperty() {
        InfoDetailChatActivity info = openInfo(1, 101, false);
        // The summary only has to contain "2", which matches the two stored properties asserted
        // later.
        waitUntil(() -> text(info.getWindow().getDecorView(), R.id.tvCustomerProperties).contains("2"));
        click(info, R.id.btnCustomerProperties);
        CustomerPropertiesActivity screen = follow(CustomerPropertiesActivity.class);
        pass(1500); // the screen reloads the properties as it resumes and rebuilds its rows
        // The row is the parent of the title view, so etValue and btnChangeProperty are looked up
        // within that one property.
        View row = (View) findText(screen.getWindow().getDecorView(), R.id.tvTitle, "City").getParent();
        View change = row.findViewById(R.id.btnChangeProperty);
        assertEquals(View.GONE, change.getVisibility());
        type(row, R.id.etValue, "Bogor");
        assertEquals(View.VISIBLE, change.getVisibility());
        // The button hides again when "Jakarta" is typed, which shows that Jakarta is the stored
        // City value. It appears only while the text differs from that value.
        type(row, R.id.etValue, "Jakarta");
        assertEquals(View.GONE, change.getVisibility());
        type(row, R.id.etValue, "Bogor");
        click(change);
        waitUntil(() -> alertText().equals(screen.getString(R.string.customers_properties_success)));
        JsonArray stored = serverCall("GET", "api/v2/customer/properties/1", null)
                .getAsJsonObject("data").getAsJsonArray("customer_properties");
        // Still two entries, with "Bogor" at index 0, so the change updated City in place instead
        // of adding an entry.
        assertEquals(2, stored.size());
        assertEquals("Bogor", stored.get(0).getAsJsonObject().get("value").getAsString());
    }

    @Test
    public void aChangeIsStoredUnderTheLabelNotTheShownTitle() {
        InfoDetailChatActivity info = openInfo(1, 101, false);
        waitUntil(() -> text(info.getWindow().getDecorView(), R.id.tvCustomerProperties).contains("2"));
        // Adds a third property labelled last_order directly on the server; the screen shows it
        // titled "Last Order".
        serverCall("POST", "api/v2/customer/properties/1", "{\"label\": \"last_order\", \"value\": \"shoes\"}");
        click(info, R.id.btnCustomerProperties);
        CustomerPropertiesActivity screen = follow(CustomerPropertiesActivity.class);
        pass(1500); // the reload on resume brings the new property's row
        View row = (View) findText(screen.getWindow().getDecorView(), R.id.tvTitle, "Last Order").getParent();
        type(row, R.id.etValue, "bags");
        click(row.findViewById(R.id.btnChangeProperty));
        waitUntil(() -> alertText().equals(screen.getString(R.string.customers_properties_success)));
        JsonArray stored = serverCall("GET", "api/v2/customer/properties/1", null)
                .getAsJsonObject("data").getAsJsonArray("customer_properties");
        // Three entries remain, with the new value at index 2. The save therefore went to
        // last_order and did not create an entry for the shown title.
        assertEquals(3, stored.size());
        assertEquals("bags", stored.get(2).getAsJsonObject().get("value").getAsString());
    }
}
