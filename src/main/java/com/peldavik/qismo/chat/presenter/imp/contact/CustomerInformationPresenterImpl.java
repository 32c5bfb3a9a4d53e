/*
 * Presenter for a customer information panel: it fetches the contact record and the contact
 * properties, each at most once per presenter, caches them, and replays the cached copy to the
 * view on later requests. The two fetches use different id sources: setContactId for the contact,
 * and setCustomerRoom for the properties. onAttach must come before either request. getDataTime
 * formats a multichannel timestamp string into text, and onDetach cancels both fetches.
 */
package com.peldavik.qismo.chat.presenter.imp.contact;

import android.text.format.DateUtils;

import com.lordera.agent.data.model.contact.customer.CustomerContact;
import com.lordera.agent.data.model.contact.roperties.ContactProperties;
import com.lordera.agent.data.model.customerroom.CustomerRoom;
import com.lordera.agent.data.repository.MultichannelRepository;
import com.lordera.agent.util.MulticahnnelDateUtils;

import java.util.Date;

import rx.Subscription;

public class CustomerInformationPresenterImpl {
    private final MultichannelRepository multichannelRepository;
    private CustomerInformationView view;
    private CustomerRoom customerRoom;
    private CustomerContact customerContact;
    /**
     * Stays 0 until setContactId is called. requestCustomerInformation sends whatever value is
     * held at that time.
     */
    private int contactId = 0;
    private ContactProperties contactProperties;
    private Subscription subscriptionContactProperties;
    private Subscription subscriptionCustomerInformation;

    public CustomerInformationPresenterImpl(MultichannelRepository multichannelRepository) {
        this.multichannelRepository = multichannelRepository;
    }

    public void onAttach(CustomerInformationView view) {
        this.view = view;
    }

    public CustomerRoom getCustomerRoom() {
        return customerRoom;
    }

    public void setCustomerRoom(CustomerRoom customerRoom) {
        this.customerRoom = customerRoom;
    }

    public void setContactId(int contactId){
        this.contactId = contactId;
    }

    public void requestCustomerInformation(){
        // While a first request is still pending, customerContact is null, so a second call starts
        // another request and replaces the stored subscription.
        if (customerContact == null) {
            subscriptionCustomerInformation = multichannelRepository.getCustomerInformation(
                    contactId,
                    result -> {
                        customerContact = result.getData().getContact();
                        view.onCustomerInformation(result.getData().getContact());
                    }, view::onError
            );
        }else {
            view.onCustomerInformation(customerContact);
        }
    }

    public void requestContactProperties(){
        if (contactProperties == null) {
            // Takes the contact id from the customer room, not from contactId, so setCustomerRoom
            // must run first.
            subscriptionContactProperties = multichannelRepository.getContactProperties(
                    customerRoom.getContactId(),
                    contactProperties -> {
                        this.contactProperties = contactProperties;
                        view.onContactProperties(contactProperties);

                    }, view::onError);
        }else {
            view.onContactProperties(contactProperties);
        }
    }

    /**
     * Chooses one of three helper formats: today, yesterday, or any older or future date.
     */
    public String getDataTime(String dateTime) {
        Date date = MulticahnnelDateUtils.getDateTimeMultichannel(dateTime);
        // A string the helper cannot parse gives an empty label instead of an exception.
        if (date == null) return "";
        String dateText = "";
        if (DateUtils.isToday(date.getTime())) {
            dateText = MulticahnnelDateUtils.getTodayTimeline(date);
        } else if (MulticahnnelDateUtils.isYesterday(date)) {
            dateText = MulticahnnelDateUtils.getDayStringFromDateTimeline(date);
        } else {
            dateText = MulticahnnelDateUtils.getDateStringMulhichanelFromDate(date);
        }
        return dateText;
    }

    public void onDetach() {
        if (subscriptionContactProperties != null) {
            subscriptionContactProperties.unsubscribe();
        }
        if (subscriptionCustomerInformation != null) {
            subscriptionCustomerInformation.unsubscribe();
        }
    }

    public interface CustomerInformationView {

        void onCustomerInformation(CustomerContact customerContact);

        void onContactProperties(ContactProperties contactProperties);

        void onError(Throwable throwable);
    }
}
