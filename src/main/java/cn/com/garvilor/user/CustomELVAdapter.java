/*
 * Drives a seven-group settings list on UserActivity. Every group has exactly one child.
 * getChildView builds that child for each call according to the group position, and getGroupView
 * draws the header title, icon and a status text read from AstarUtility. Child widgets either
 * start an event object after activity.showLoading(), with the activity as its result listener
 * (logout, password change, feedback), or they store a DNS or language choice in AstarUtility and
 * CacheObject and then call activity.backMain(). The widget fields are overwritten on each bind,
 * so listeners read the views of the child row bound most recently.
 */
package cn.com.garvilor.user;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import cn.com.garvilor.asyncevent.ChangePassEvent;
import cn.com.garvilor.asyncevent.FeedbackEvent;
import cn.com.garvilor.asyncevent.LogoutEvent;
import cn.com.garvilor.param.CacheObject;
import cn.com.garvilor.utils.AstarUtility;
import cn.com.garvilor.utils.MultiLanguageUtils;

import com.alibaba.fastjson.JSONObject;
import com.garvilor.BuildConfig;
import com.garvilor.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CustomELVAdapter extends BaseExpandableListAdapter implements ExpandableListAdapter {

    private static String TAG = "CustomELVAdapter";


    private Context context;

    private UserActivity activity;

    private LayoutInflater inflater;

    /**
     * Header titles in the order added by the constructor; that position is the key every branch
     * in this class uses: 0 account, 1 per-app proxy, 2 DNS, 3 password, 4 feedback, 5 language, 6
     * about.
     */
    private List<String> groupNameList;

    /**
     * Drawable resource ids indexed by the same group position as groupNameList.
     */
    private int [] groupIcons;




    /**
     * Reassigned on every getGroupView call, so they only ever refer to the header currently being
     * bound.
     */
    private TextView groupHead;
    private TextView groupHeadStatus;


    // 账户

    private TextView email;
    /**
     * Views of the account row, looked up again each time group 0's child is built.
     */
    private TextView time;
    private ImageView outButton;

    // dns

    private RadioGroup groupDNS;
    /**
     * Taken from dnsRadioGroup by child index 0 to 3, which correspond to DNS status values 1 to
     * 4; the check listener reads these fields when it fires, not when it is attached.
     */
    private RadioButton userDnsDefault;
    private RadioButton userDnsLocal;
    private RadioButton userDnsDefaultSelfDns;
    private RadioButton userDnsLocalSelfDns;

    // password

    private EditText oldPass;
    /**
     * Read by the submit listener at click time, so they must point at the password row that is on
     * screen.
     */
    private EditText newPass;
    private EditText newPassConfirm;
    private Button passUpdateSubmit;

    // Feedback
    private EditText feedback;
    private Button feedbackSubmit;


    //Lang

    private RadioGroup groupLang;
    private RadioButton rbLang1;
    private RadioButton rbLang2;


    //Version
    private TextView version;

    /**
     * Layout inflated for group headers that have no recycled view.
     */
    private static final int GROUP_ITEM_RESOURCE = R.layout.list_group;


    /**
     * context is used for Toasts and the language switch; activity supplies strings, the inflater
     * service, the loading indicator and the result listener for every event started here.
     */
    public CustomELVAdapter(Context context, UserActivity activity, int[] groupIcons) {
        this.context = context;
        this.activity = activity;
        this.groupIcons = groupIcons;

        groupNameList = new ArrayList();

        groupNameList.add(activity.getString(R.string.user_data_details));
        groupNameList.add(activity.getString(R.string.title_pref_per_app_proxy));
        groupNameList.add(activity.getString(R.string.user_data_dns));
        groupNameList.add(activity.getString(R.string.user_data_pass_update));
        groupNameList.add(activity.getString(R.string.user_data_Feedback));
        groupNameList.add(activity.getString(R.string.user_data_lang));
        groupNameList.add(activity.getString(R.string.user_data_about_us));

        // Obtained once here; getChildView obtains it again only if it is null.
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


    }

    /**
     * Shows loading before starting, and builds a new event each time so repeated taps never
     * execute the same instance twice.
     */
    private void logout(String username){
        activity.showLoading();
        LogoutEvent event = new LogoutEvent(activity);
        event.setInitDataResultListener(activity);
        event.execute(username);
    }

    /**
     * Same pattern as logout: loading first, then a fresh event with the activity as its listener,
     * passing the old and new password in that order.
     */
    private void changePassword(String oldPwd,String newPwd){
        activity.showLoading();
        ChangePassEvent event = new ChangePassEvent(activity);
        event.setInitDataResultListener(activity);
        event.execute(oldPwd,newPwd);
    }


    /**
     * Sends the non-blank feedback text through a fresh event, following the same
     * loading-then-execute order.
     */
    private void feedbackMsg(String msg){
        activity.showLoading();
        FeedbackEvent event = new FeedbackEvent(activity);
        event.setInitDataResultListener(activity);
        event.execute(msg);
    }



    /**
     * Groups 0 and 2 to 6 get a newly inflated view on every call; convertView is only inflated as
     * the value returned for a position outside 0 to 6.
     */
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // getChildrenCount reports one child for group 1 too, so a real view must be returned; a
        // zero-size View lets the group expand without showing anything.
        if(groupPosition == 1){

            View emptyChild = new View(parent.getContext());
            emptyChild.setLayoutParams(new AbsListView.LayoutParams(0, 0));

            return emptyChild;

        }else {

            if (inflater == null)
                inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated only so the final fallback return is never null; the matched branches
            // inflate their own views.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_account, null);
            }

            if(groupPosition == 0){

                View childView = inflater.inflate(R.layout.list_item_account, null);
                email = childView.findViewById(R.id.account_email_value);
                time = childView.findViewById(R.id.account_time_value);
                outButton = childView.findViewById(R.id.account_out_value);

                // The cached user record is a JSON string; only its username and expiration keys
                // are shown.
                JSONObject userDataJO = JSONObject.parseObject(CacheObject.getInstance().getString("userDataInfo", ""));

                final String username = userDataJO.getString("username");
                String expiration = userDataJO.getString("expiration");

                email.setText(username);
                time.setText(expiration);

                // username is captured as final, so the logout button sends the name read at bind
                // time even if the cache changes later.
                outButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        logout(username);
                    }
                });


                // add email and time show;
                return childView;
            }else if(groupPosition == 2) {
                View childView = inflater.inflate(R.layout.list_item_dns, null);

                // The two self-DNS options are offered only when a non-blank rootDns is cached.
                boolean isNotEmptyRootDns = StringUtils.isNotBlank(CacheObject.getInstance().getString("rootDns", ""));

                // Status 1 to 4 selects one of the four buttons; any other value leaves none
                // checked or highlighted.
                final Integer dnsStatus = AstarUtility.getDNSStatus();

                groupDNS = childView.findViewById(R.id.dnsRadioGroup);
                // Relies on the layout order of the radio group's children matching status values
                // 1 to 4.
                userDnsDefault = (RadioButton) groupDNS.getChildAt(0);
                userDnsLocal = (RadioButton) groupDNS.getChildAt(1);
                userDnsDefaultSelfDns = (RadioButton) groupDNS.getChildAt(2);
                userDnsLocalSelfDns = (RadioButton) groupDNS.getChildAt(3);

                if(isNotEmptyRootDns){
                    userDnsDefaultSelfDns.setVisibility(View.VISIBLE);
                    userDnsLocalSelfDns.setVisibility(View.VISIBLE);
                }else{
                    userDnsDefaultSelfDns.setVisibility(View.GONE);
                    userDnsLocalSelfDns.setVisibility(View.GONE);
                }

                // The checked option is drawn in the blue highlight; the others keep the layout's
                // colour until the listener repaints them white.
                if (dnsStatus == 1){
                    userDnsDefault.setTextColor( Color.rgb(56, 133, 212));
                    userDnsDefault.setChecked(true);
                }else if (dnsStatus == 2){
                    userDnsLocal.setTextColor( Color.rgb(56, 133, 212));
                    userDnsLocal.setChecked(true);
                }else if (dnsStatus == 3){
                    userDnsDefaultSelfDns.setTextColor( Color.rgb(56, 133, 212));
                    userDnsDefaultSelfDns.setChecked(true);
                }
                else if (dnsStatus == 4){
                    userDnsLocalSelfDns.setTextColor( Color.rgb(56, 133, 212));
                    userDnsLocalSelfDns.setChecked(true);
                }


                // Attached after the initial setChecked, so showing the stored status does not
                // fire it; only a user choice does.
                groupDNS.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {

                        // Starts at 1, so an id matching none of the four buttons is stored as
                        // status 1.
                        Integer dnsStatusTmp = 1;

                        if(userDnsDefault.getId() ==  i) {
                            userDnsDefault.setTextColor(Color.rgb(56, 133, 212));
                            userDnsLocal.setTextColor(Color.rgb(255, 255, 255));
                            userDnsDefaultSelfDns.setTextColor(Color.rgb(255, 255, 255));
                            userDnsLocalSelfDns.setTextColor(Color.rgb(255, 255, 255));
                        }else if(userDnsLocal.getId() ==  i) {
                            dnsStatusTmp = 2;
                            userDnsLocal.setTextColor(Color.rgb(56, 133, 212));
                            userDnsDefault.setTextColor(Color.rgb(255, 255, 255));
                            userDnsDefaultSelfDns.setTextColor(Color.rgb(255, 255, 255));
                            userDnsLocalSelfDns.setTextColor(Color.rgb(255, 255, 255));
                        }else if(userDnsDefaultSelfDns.getId() ==  i) {
                            dnsStatusTmp = 3;
                            userDnsLocal.setTextColor(Color.rgb(255, 255, 255));
                            userDnsDefault.setTextColor(Color.rgb(255, 255, 255));
                            userDnsDefaultSelfDns.setTextColor(Color.rgb(56, 133, 212));
                            userDnsLocalSelfDns.setTextColor(Color.rgb(255, 255, 255));
                        }else if(userDnsLocalSelfDns.getId() ==  i) {
                            dnsStatusTmp = 4;
                            userDnsLocal.setTextColor(Color.rgb(255, 255, 255));
                            userDnsDefault.setTextColor(Color.rgb(255, 255, 255));
                            userDnsDefaultSelfDns.setTextColor(Color.rgb(255, 255, 255));
                            userDnsLocalSelfDns.setTextColor(Color.rgb(56, 133, 212));
                        }

                        // isChangeRoute records whether the new status differs from the one read
                        // at bind time; for example bound at 1, picking 3 stores 1 in the flag,
                        // while bound at 3, picking 3 stores 0.
                        AstarUtility.setDNSStatus(dnsStatusTmp);

                        if(dnsStatusTmp.intValue() != dnsStatus.intValue()){
                            CacheObject.getInstance().putInt("isChangeRoute",1);
                        }else{
                            CacheObject.getInstance().putInt("isChangeRoute",0);
                        }

                        // Every DNS mode choice leaves this screen immediately after saving.
                        activity.backMain();

                    }
                });

                String selfDNSServer = AstarUtility.getSelfDNSServer();

                // Fixed resolver list; each entry's value is the address stored as the self DNS
                // server and compared with the saved one.
                final List<DNSParams> dnsList = new ArrayList<>();

                dnsList.add(new DNSParams("cloudflare-1.1.1.1","1.1.1.1"));
                dnsList.add(new DNSParams("google-8.8.8.8","8.8.8.8"));
                dnsList.add(new DNSParams("quad9-9.9.9.9","9.9.9.9"));
                dnsList.add(new DNSParams("centuryLink-4.2.2.1","4.2.2.1"));
                dnsList.add(new DNSParams("centuryLink-4.2.2.2","4.2.2.2"));
                dnsList.add(new DNSParams("openDNS-208.67.222.222","208.67.222.222"));
                dnsList.add(new DNSParams("openDNS-208.67.220.220","208.67.220.220"));
                dnsList.add(new DNSParams("DNS.Watch-84.200.69.80","84.200.69.80"));
                dnsList.add(new DNSParams("DNS.Watch-84.200.70.40","84.200.70.40"));
                dnsList.add(new DNSParams("Yandex DNS-77.88.8.8","77.88.8.8"));
                dnsList.add(new DNSParams("Yandex DNS-77.88.8.1","77.88.8.1"));

                int selePos = 0;

                for(int m = 0; m < dnsList.size(); m++){
                    if(dnsList.get(m).getValue().equals(selfDNSServer)){
                        selePos = m;
                    }
                }

                // Captured for the spinner listener, which must know which index was selected at
                // bind time.
                final int dnsIndexFinal = selePos;

                TextView spinnerTitle = childView.findViewById(R.id.spinnerTitle);
                Spinner spinner  = childView.findViewById(R.id.spinner);

                ArrayAdapter<DNSParams>
                        dnsArrayAdapter = new ArrayAdapter<DNSParams>(childView.getContext(), android.R.layout.simple_spinner_item,dnsList);
                dnsArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(dnsArrayAdapter);

                // Set before the listener is attached, but the spinner still reports it once
                // later, which the check inside the listener absorbs.
                spinner.setSelection(selePos);

                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        DNSParams selectedDns = (DNSParams) adapterView.getItemAtPosition(i);
                        // The spinner fires onItemSelected once after setSelection(selePos) at
                        // bind time; comparing against the bound index keeps that initial callback
                        // from storing the server, setting isChangeRoute and leaving the screen.
                        if(dnsIndexFinal == i) return;
                        // Any index other than the bound one stores the new address and always
                        // sets isChangeRoute to 1, with no comparison.
                        AstarUtility.setSelfDNSServer(selectedDns.getValue());
                        CacheObject.getInstance().putInt("isChangeRoute",1);
                        activity.backMain();
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });


                // The resolver picker only applies to status 1 and is removed from layout for
                // other statuses.
                if (dnsStatus == 1){
                    spinner.setVisibility(View.VISIBLE);
                    spinnerTitle.setVisibility(View.VISIBLE);
                }else{
                    spinner.setVisibility(View.GONE);
                    spinnerTitle.setVisibility(View.GONE);
                }




                return childView;
            }
            else if(groupPosition == 3){
                View childView = inflater.inflate(R.layout.list_item_pass, null);

                oldPass = childView.findViewById(R.id.old_pass);
                newPass = childView.findViewById(R.id.new_pass);
                newPassConfirm = childView.findViewById(R.id.new_pass_confirm);
                passUpdateSubmit = childView.findViewById(R.id.pass_update_submit);

                passUpdateSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String oldPass_ = oldPass.getText().toString();
                        String newPass_ = newPass.getText().toString();
                        String newPassConfirm_ = newPassConfirm.getText().toString();

                        // Checked in order: blank old password, blank new password, then mismatch;
                        // a blank confirmation is caught only as a mismatch, e.g. new "abc" with
                        // confirm "" shows the mismatch toast.
                        if(StringUtils.isBlank(oldPass_)){
                            Toast.makeText(context, R.string.user_data_old_pass_error, Toast.LENGTH_SHORT).show();
                            return ;
                        }

                        if(StringUtils.isBlank(newPass_)){
                            Toast.makeText(context, R.string.user_data_new_pass_error, Toast.LENGTH_SHORT).show();
                            return ;
                        }

                        if(!newPass_.equals(newPassConfirm_)){
                            Toast.makeText(context, R.string.user_data_pass_update_confirm_error, Toast.LENGTH_SHORT).show();
                            return ;
                        }

                        // Reached only after all three checks pass, so the event never gets a
                        // blank password.
                        changePassword(oldPass_,newPass_);

                    }
                });


                return childView;
            }
            else if(groupPosition == 4){
                View childView = inflater.inflate(R.layout.list_item_feedback, null);

                feedback = childView.findViewById(R.id.feedback_text);
                feedbackSubmit = childView.findViewById(R.id.feedback_submit);

                feedbackSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String feedback_ = feedback.getText().toString();

                        // Blank or whitespace-only feedback shows a toast and nothing is sent.
                        if(StringUtils.isBlank(feedback_)){
                            Toast.makeText(context, R.string.user_data_Feedback_msg_err, Toast.LENGTH_SHORT).show();
                            return ;
                        }

                        feedbackMsg(feedback_);

                    }
                });

                return childView;
            }
            else if(groupPosition == 5) {
                View childView = inflater.inflate(R.layout.list_item_lang, null);

                // Falls back to the locale parameter when no language is cached, so one button is
                // always checked.
                String lang = AstarUtility.getLangCache();

                if(StringUtils.isBlank(lang)){
                    lang =  AstarUtility.getParamLocal(context);
                }

                groupLang = childView.findViewById(R.id.langRadioGroup);

                rbLang1 = (RadioButton) groupLang.getChildAt(0);
                rbLang2 = (RadioButton) groupLang.getChildAt(1);

                // Only "en" selects the first button; any other value, including the fallback's,
                // selects the second.
                if("en".equals(lang)){
                    rbLang1.setTextColor( Color.rgb(56, 133, 212));
                    rbLang1.setChecked(true);
                }else{
                    rbLang2.setTextColor( Color.rgb(56, 133, 212));
                    rbLang2.setChecked(true);
                }

                // Attached after the initial setChecked, so binding the row does not switch the
                // language.
                groupLang.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        if(rbLang1.getId() ==  i) {
                            rbLang1.setTextColor(Color.rgb(56,133,212));
                            rbLang2.setTextColor(Color.rgb(255,255,255));
                            // Switches to English (en, US); the other branch switches to Chinese
                            // (zh, ZH).
                            MultiLanguageUtils.changeLanguage(CustomELVAdapter.this.context,"en","US");
                        }else{
                            rbLang2.setTextColor(Color.rgb(56,133,212));
                            rbLang1.setTextColor(Color.rgb(255,255,255));
                            MultiLanguageUtils.changeLanguage(CustomELVAdapter.this.context,"zh","ZH");
                        }

                        // Language changes always clear isChangeRoute, unlike DNS mode changes,
                        // which may set it.
                        CacheObject.getInstance().putInt("isChangeRoute",0);
                        activity.backMain();

                    }
                });

                return  childView;
            }
            else if(groupPosition == 6) {
                View childView = inflater.inflate(R.layout.list_item_aboutus, null);
                version = childView.findViewById(R.id.account_version_value);
                // Shows the build's version name from the generated BuildConfig.
                version.setText(BuildConfig.VERSION_NAME);

                return childView;
            }

            // Reached only for group positions outside 0 to 6, returning the plain inflated
            // account layout.
            return  convertView;

        }


    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group, group 1 included, has exactly one child.
        return 1;
    }

    @Override
    public String getGroup(int groupPosition) {
        // Placeholder value; headers get their text from getGroupName, not from this.
        return "group-"+groupPosition;
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        // Children carry no data object; each child view reads its state from caches when built.
        return  "";
    }
    /**
     * Throws for positions beyond the seven names added in the constructor.
     */
    public String getGroupName(int groupPosition) {
        return groupNameList.get(groupPosition);
    }
    /**
     * groupIcons must have at least as many entries as groupNameList (seven), or binding a header
     * throws.
     */
    public int getImage(int groupPosition) {
        return groupIcons[groupPosition];
    }
    @Override
    public long getGroupId(int groupPosition) {
        // Positions serve as ids, which hasStableIds can report because the group list never
        // changes after construction.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getGroupCount() {
        return groupNameList.size();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView ,ViewGroup parent) {
        // Unlike children, header views are recycled, so every status branch below must set
        // visibility explicitly.
        if (convertView == null) {
            convertView = inflater.inflate(GROUP_ITEM_RESOURCE, null);
        }

        // look up the headers of the view being bound, also when it is recycled
        groupHead = convertView.findViewById(R.id.lblListHeader);
        groupHeadStatus = convertView.findViewById(R.id.alsaListHeader);

        if (getGroupName(groupPosition) != null) {

            groupHead.setText(getGroupName(groupPosition));

            // setCompoundDrawables draws with the drawable's own bounds, so they are fixed at 54
            // by 54 pixels first.
            Drawable image = ContextCompat.getDrawable(activity,getImage(groupPosition));

            image.setBounds(0, 0, 54, 54);
            groupHead.setCompoundDrawables(image, null, null, null);


            // Reads only the cached language with no locale fallback, so a blank cache labels the
            // header as Chinese while the child row may check English.
            if(groupPosition == 5){
                String lang = AstarUtility.getLangCache();
                if("en".equals(lang)){
                    groupHeadStatus.setText("English");
                }else{
                    groupHeadStatus.setText("简体中文");
                }
                groupHeadStatus.setVisibility(View.VISIBLE);

            }
            else if(groupPosition == 1){
                // Reflects the stored per-app proxy state as a start or stop label.
                boolean preStatus = AstarUtility.getPreAppState();
                if(preStatus)
                    groupHeadStatus.setText(activity.getString(R.string.pre_app_start));
                else
                    groupHeadStatus.setText(activity.getString(R.string.pre_app_stop));

                groupHeadStatus.setVisibility(View.VISIBLE);
            }
            else if(groupPosition == 2){

                // Same 1 to 4 mapping as the DNS child row; other values leave the text as it was.
                final Integer dnsStatus = AstarUtility.getDNSStatus();

                if (dnsStatus == 1){
                    groupHeadStatus.setText(activity.getString(R.string.user_dns_default));
                }else if (dnsStatus == 2){
                    groupHeadStatus.setText(activity.getString(R.string.user_dns_local));
                }else if (dnsStatus == 3){
                    groupHeadStatus.setText(activity.getString(R.string.user_dns_default_sefldns));
                }
                else if (dnsStatus == 4){
                    groupHeadStatus.setText(activity.getString(R.string.user_dns_local_sefldns));
                }

                groupHeadStatus.setVisibility(View.VISIBLE);

            } else{
                // INVISIBLE keeps the status slot's space, and clears a status a recycled header
                // may still show.
                groupHeadStatus.setVisibility(View.INVISIBLE);
            }

        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return  false;
    }
}
