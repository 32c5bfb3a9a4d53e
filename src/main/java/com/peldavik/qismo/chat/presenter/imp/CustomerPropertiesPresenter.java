/*
 * Reads and updates a contact's properties and keeps each request's Subscription so that
 * onDetachView can cancel it. Call onAttachView before either request, since both results reach
 * the view through the view field.
 */
package com.peldavik.qismo.chat.presenter.imp;

import com.google.gson.JsonObject;
import com.lordera.agent.common.ActionEmpty;
import com.lordera.agent.data.model.ticketing.customerproperties.CustomerProperties;
import com.lordera.agent.data.repository.MultichannelRepository;
import com.lordera.agent.ui.base.BasePresenter;

import rx.Observable;
import rx.Subscription;

public class CustomerPropertiesPresenter implements BasePresenter<CustomerPropertiesPresenter.View> {

    private final MultichannelRepository multichannelRepository;
    private View view;
    /**
     * Each field holds only the latest request of its kind; a second call overwrites it, so
     * onDetachView cancels only the most recent one.
     */
    private Subscription subscriptionUpdateProperty;
    private Subscription subscriptionGetProperties;

    public CustomerPropertiesPresenter(MultichannelRepository multichannelRepository) {
        this.multichannelRepository = multichannelRepository;
    }

    @Override
    public void onAttachView(View view) {
        this.view = view;
    }

    public void updateProperty(int contactId,
                               String property,
                               String value,
                               ActionEmpty actionEmpty) {
        // The body sends the property name under "label" next to its "value".
        JsonObject body = new JsonObject();
        body.addProperty("label", property);
        body.addProperty("value", value);
        subscriptionUpdateProperty = multichannelRepository.updateCustomerProperty(
                contactId,
                body,
                customerProperties -> {
                    // actionEmpty runs on both success and failure, each time before the view
                    // callback.
                    actionEmpty.call();
                    view.onUpdateProperties(customerProperties);
                },
                throwable -> {
                    actionEmpty.call();
                    view.onError(throwable);
                });
    }

    public void getCustomerProperties(int contactId) {
        subscriptionGetProperties = multichannelRepository.getCustomerProperties(
                Observable.just(contactId), view::onProperties, view::onError
        );
    }

    @Override
    public void onDetachView() {
        // The view is cleared first and then both subscriptions are cancelled; either field may
        // still be null if its request never ran.
        view = null;
        if (subscriptionUpdateProperty != null) subscriptionUpdateProperty.unsubscribe();
        if (subscriptionGetProperties != null) subscriptionGetProperties.unsubscribe();
    }

    public interface View {
        void onUpdateProperties(CustomerProperties customerProperties);

        void onProperties(CustomerProperties customerProperties);

        void onError(Throwable throwable);
    }
}
