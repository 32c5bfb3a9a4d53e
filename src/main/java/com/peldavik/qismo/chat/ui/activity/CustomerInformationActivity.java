/*
 * Shows a customer's profile: avatar, name, channel icon, last message date, email, phone and a
 * list of custom properties. CustomerDetailActivity starts it with a CustomerRoom and a contact
 * id, and both are stored in CustomerInformationPresenterImpl. Each onResume draws the header from
 * the stored room and asks the presenter for the contact information and the properties. These
 * come back through onCustomerInformation and onContactProperties, and failures come back through
 * onError.
 */
package com.peldavik.qismo.chat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.lordera.agent.ChatMultichannel;
import com.lordera.agent.data.model.contact.customer.CustomerContact;
import com.lordera.agent.data.model.contact.roperties.ContactProperties;
import com.lordera.agent.data.model.contact.roperties.CustomerPropertiesItem;
import com.lordera.agent.data.model.customerroom.CustomerRoom;
import com.lordera.agent.util.content.image.ImageManager;
import com.lordera.agent.util.message.ChatConstant;
import com.lordera.agent.util.text.TextUtils;
import com.peldavik.qismo.chat.R;
import com.peldavik.qismo.chat.presenter.imp.contact.CustomerInformationPresenterImpl;
import com.peldavik.qismo.chat.ui.base.BaseActivity;

public class CustomerInformationActivity extends BaseActivity implements CustomerInformationPresenterImpl.CustomerInformationView {
    private CustomerInformationPresenterImpl presenter;
    private ImageView ivGroupAvatar;
    private TextView tvGroupName;
    private ImageView ivChannel;
    private TextView tvLastConversationDate;
    private TextView tvEmail;
    private TextView tvPhone;
    private TextView tvChannelDeatil;
    private LinearLayout containerProperties;

    /**
     * customerRoom may be null. In that case the caller passes 0 as contactId.
     */
    public static void generateIntent(Context context, CustomerRoom customerRoom, int contactId) {
        context.startActivity(new Intent(context, CustomerInformationActivity.class)
                .putExtra(ChatConstant.DATA, customerRoom)
                .putExtra(ChatConstant.ID, contactId)
        );
    }

    @Override
    public int getLayout() {
        return R.layout.activity_customer_information;
    }

    @Override
    public void initComponent(Bundle savedInstanceState) {
        presenter = new CustomerInformationPresenterImpl(ChatMultichannel.getInstance().getMultichannelRepository());
        getIntentData();
    }

    private void getIntentData() {
        Intent intent = getIntent();
        if(intent != null) {
            presenter.setCustomerRoom(intent.getParcelableExtra(ChatConstant.DATA));
            // A missing id extra becomes 0.
            presenter.setContactId(intent.getIntExtra(ChatConstant.ID, 0));
        }
    }

    @Override
    public void findView() {
        ivGroupAvatar       = findViewById(R.id.group_avatar);
        tvGroupName         = findViewById(R.id.group_name);
        ivChannel           = findViewById(R.id.ivChannel);
        tvLastConversationDate = findViewById(R.id.tvLastConversationDate);
        tvEmail             = findViewById(R.id.tvEmail);
        tvPhone             = findViewById(R.id.tvPhone);
        tvChannelDeatil     = findViewById(R.id.tvChannelDeatil);
        containerProperties = findViewById(R.id.containerProperties);
    }

    @Override
    public void initView() {
        presenter.onAttach(this);
    }

    @Override
    public void listener() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        CustomerRoom customerRoom = presenter.getCustomerRoom();
        // Without a room the header is left as laid out, but both requests below still run.
        if(customerRoom != null) {
            // A null avatar URL shows the bundled default avatar, and a null name shows as an
            // empty string.
            if(customerRoom.getUserAvatarUrl() != null) {
                ImageManager.renderAvatar(
                    customerRoom.getUserAvatarUrl(),
                    ivGroupAvatar,
                    true
                );
            } else {
                ivGroupAvatar.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_default_avatar));
            }

            tvGroupName.setText(customerRoom.getName() != null ? customerRoom.getName() : "");
        }

        // Both requests are sent on every resume, so returning to this screen refetches the
        // information and the properties.
        presenter.requestCustomerInformation();
        presenter.requestContactProperties();
    }

    @Override
    public void onCustomerInformation(CustomerContact customerContact) {
        CustomerRoom customerRoom = presenter.getCustomerRoom();
        String roomBadge = customerRoom != null ? customerRoom.getRoomBadge() : null;
        // This uses the same badge rule as the detail screen. Only a non-empty "http" string
        // without "svg" in any letter case is loaded as an image. Otherwise the icon comes from
        // the source of the contact's first channel. With no channels, ivChannel keeps whatever it
        // showed before.
        if(roomBadge != null && !roomBadge.isEmpty() && roomBadge.startsWith("http") && !roomBadge.toLowerCase().contains("svg")) {
            ImageManager.renderRoomBadge(
                roomBadge,
                ivChannel
            );
        } else {
            if(customerContact.getContactChannels() != null && !customerContact.getContactChannels().isEmpty()) {
                ImageManager.setImagePlatform(
                        customerContact.getContactChannels().get(0).getSource(),
                        ivChannel
                );
            }
        }
        // The channel name is taken from the room passed in, not from the fetched contact.
        tvChannelDeatil.setText(customerRoom != null ? customerRoom.getChannelName() : "");
        // A null or empty date shows "-". Otherwise the presenter's getDataTime formats the raw
        // value.
        if(customerContact.getLastCustomerMessageDate() != null && !customerContact.getLastCustomerMessageDate().isEmpty()) {
            tvLastConversationDate.setText(
                    presenter.getDataTime(
                            customerContact.getLastCustomerMessageDate()
                    )
            );
        } else {
            tvLastConversationDate.setText("-");
        }
        if(customerContact.getEmail() != null && !customerContact.getEmail().isEmpty()) {
            tvEmail.setText(customerContact.getEmail());
        } else {
            tvEmail.setText("-");
        }
        if(customerContact.getPhoneNumber() != null && !customerContact.getPhoneNumber().isEmpty()) {
            tvPhone.setText(customerContact.getPhoneNumber());
        } else {
            tvPhone.setText("-");
        }
    }

    @Override
    public void onContactProperties(ContactProperties contactProperties) {
        // Old rows are cleared first, because every resume delivers the full list again and would
        // otherwise duplicate it.
        containerProperties.removeAllViews();
        for(CustomerPropertiesItem item: contactProperties.getData().getCustomerProperties()) {
            containerProperties.addView(generatePropertiesView(item));
        }
    }

    private View generatePropertiesView(CustomerPropertiesItem data) {
        // Inflating against the container gives the row its layout params, and attachToRoot false
        // leaves adding it to onContactProperties.
        View view = LayoutInflater.from(this).inflate(R.layout.item_cutomer_properties, containerProperties, false);
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        TextView tvContent = view.findViewById(R.id.tvContent);
        // The label is reformatted with the REMOVE_UNDERSCORE and CAPITALIZE_FIRST options. A null
        // or empty value is shown as "-".
        tvTitle.setText(TextUtils.capitalize(data.getLabel(), TextUtils.Config.REMOVE_UNDERSCORE, TextUtils.Config.CAPITALIZE_FIRST));
        tvContent.setText(data.getValue() != null && !data.getValue().isEmpty() ? data.getValue() : "-");
        return view;
    }

    @Override
    public void onError(Throwable throwable) {
        // Errors without a localized message show nothing.
        if(throwable.getLocalizedMessage() != null) Toast.makeText(this, throwable.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
    }
}
