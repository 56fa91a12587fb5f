/*
 * Renders a mixed list of section headers and work-order rows. getView picks the layout from
 * isSection: a header gets a plain title, and an entry gets its work-order number, a scheduled
 * time, site details looked up from the hosting HomeActivity, and an optional status banner.
 * showScheduledBanner fills the banner by comparing the current time with the order's GMT schedule
 * and allotted hours, then choosing a label and a color. The flags set through showBanner and
 * showLongDate change how later rows are drawn. The stored user role can hide the banner
 * regardless of those flags.
 */
package net.rallalia.mobi.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.rallalia.mobi.R;
import net.rallalia.mobi.activity.HomeActivity;
import net.rallalia.mobi.customviews.VerticalLabelView;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.model.EntryItem;
import net.rallalia.mobi.model.Items;
import net.rallalia.mobi.model.SectionItem;
import net.rallalia.mobi.model.SiteModel;
import net.rallalia.mobi.model.UserInfoModel;
import net.rallalia.mobi.utils.DateUtils;
import net.rallalia.mobi.utils.LogUtils;

public class TomorrowFragmentListAdapter extends ArrayAdapter<Items> {

    private Context context;
    /**
     * The same list is handed to ArrayAdapter, so getView reads the rows that the superclass
     * counts.
     */
    private ArrayList<Items> items;
    private LayoutInflater vi;
    /**
     * The status banner shows by default. showLongDate starts false, which selects the short time
     * format.
     */
    private boolean showBanner = true;
    private boolean showLongDate;

    public TomorrowFragmentListAdapter(Context context, ArrayList<Items> items) {
        super(context, 0, items);
        this.context = context;
        this.items = items;
        vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Only stores the flag, so rows already on screen keep their banner until they are drawn
     * again.
     */
    public void showBanner(boolean show){
        this.showBanner = show;
    }

    public void showLongDate(boolean show){
        this.showLongDate = show;
    }

    @Override
    @SuppressLint("NewApi")
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        try {

            final Items i = items.get(position);

            if (i != null) {

                if (i.isSection()) {
                    SectionItem si = (SectionItem) i;
                    v = vi.inflate(R.layout.list_item_section, parent, false);

                    // Headers drop their click handlers so they cannot be selected like entries.
                    v.setOnClickListener(null);
                    v.setOnLongClickListener(null);
                    v.setLongClickable(false);

                    TextView sectionView = (TextView) v.findViewById(R.id.textView_item_section_text);
                    sectionView.setText(si.getTitle());
                } else {
                    final EntryItem ei = (EntryItem) i;
                    v = vi.inflate(R.layout.inflate_workorder_home, parent, false);
                    final LinearLayout verticalTextLay = (LinearLayout) v.findViewById(R.id.verticalTextLayout);

                    if (!showBanner) {
                        verticalTextLay.setVisibility(View.GONE);
                    } else {
                        showScheduledBanner(v, ei);
                    }

                    // Reads and parses the stored user JSON on every entry row. A role of
                    // "client", in any letter case, hides the banner even when showBanner is true.
                    String jsonFromUnitDB = new Transaction(context).getUserResponse();
                    if (new Gson().fromJson(jsonFromUnitDB, UserInfoModel.class).getData().getRole().equalsIgnoreCase("client")){
                        verticalTextLay.setVisibility(View.GONE);
                    }

                    TextView appointmentDetail = (TextView) v.findViewById(R.id.name);
                    TextView time = (TextView) v.findViewById(R.id.date);
                    TextView view = (TextView) v.findViewById(R.id.text);
                    TextView textViewAddress = (TextView) v.findViewById(R.id.address);
                    TextView clientName = (TextView) v.findViewById(R.id.text);
                    ImageView starImage = (ImageView) v.findViewById(R.id.starImage);
                    TextView site_id = (TextView) v.findViewById(R.id.site_id);

                    starImage.setVisibility(View.GONE);
                    // The tag joins the order id and the site id with a fixed separator: id 42 and
                    // site 7 give "42####%%%7".
                    v.setTag(ei.workOrderData.getId() + "####%%%" + ei.workOrderData.getSiteId());

                    if (appointmentDetail != null) {
                        appointmentDetail.setText("WO# " + ei.workOrderData.getId());
                    }
                    if (time != null) {
                        String strFDate;

                        // Both formats take the site-local time, while the banner compares against
                        // the GMT time.
                        if(showLongDate){
                            strFDate = DateUtils.formatToCustomDateTime(ei.workOrderData.getScheduled().getSiteTime());
                        }else{
                            strFDate = DateUtils.formatToGeneralTime(ei.workOrderData.getScheduled().getSiteTime());
                        }
                        time.setText(strFDate);
                    }

                    // The adapter needs a HomeActivity as its context, and site data comes from
                    // that activity, keyed by the site id as a string.
                    HomeActivity activity = (HomeActivity) context;
                    SiteModel.Datum siteData = activity.getSiteInfo("" + ei.workOrderData.getSiteId());
                    if (siteData != null) {
                        site_id.setText("Site# " + siteData.getSiteid() );
                        clientName.setText(siteData.getCompany());
                        textViewAddress.setText(siteData.getAddress().getCity() + ", " + siteData.getAddress().getState());
                    }else{
                        site_id.setText("Updating Site.." );
                        clientName.setText("Updating Company..");
                        textViewAddress.setText("Updating Address..");
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.e("TomorrowFragmentLA", e.getMessage());
        }

        return v;
    }

    /**
     * Sets the banner label and color from the order status. The GMT schedule is parsed first, so
     * a ParseException skips every status case and leaves the banner without a label.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showScheduledBanner(View v, EntryItem ei) {

        LinearLayout verticalTextLay = (LinearLayout) v.findViewById(R.id.verticalTextLayout);
        VerticalLabelView verticalText = (VerticalLabelView) v.findViewById(R.id.status);

        verticalText.setTextColor(Color.WHITE);
        verticalText.setTextSize(25);

        verticalText.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);

        Calendar calendar = Calendar.getInstance();
        Date currentTime = calendar.getTime();

        // The pattern expects a date, a time to the second, then a zone, and it parses with the
        // default locale.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        // Converts the allotted hours to milliseconds: 1.5 hours gives 1.5 × 3,600,000 =
        // 5,400,000.
        long allottedMillis = (long)(ei.workOrderData.getAllottedHours() * (60 * 60 * 1000f));

        Date siteTime;
        try{
            siteTime = formatter.parse(ei.workOrderData.getScheduled().getGmtTime());

            if(ei.workOrderData.getStatus().equalsIgnoreCase("Scheduled")){
                // The order counts as Late once the current time is past the scheduled GMT time.
                if(currentTime.compareTo(siteTime) > 0){
                    verticalTextLay.setBackgroundColor(context.getResources().getColor(android.R.color.holo_red_dark));
                    verticalText.setText("Late");
                }
                else{
                    verticalTextLay.setBackgroundColor(context.getResources().getColor(R.color.actionbar_blue));
                    verticalText.setText("Scheduled");
                }
            }
            else if(ei.workOrderData.getStatus().equalsIgnoreCase("Tech On Site")){
                verticalTextLay.setBackgroundColor(context.getResources().getColor(android.R.color.holo_green_dark));
                verticalText.setText("On Site");
            }
            else{
                // Progress and Pending both start as Scheduled, and only Progress can turn into
                // HeldUp.
                if(ei.workOrderData.getStatus().equalsIgnoreCase("Progress") || ei.workOrderData.getStatus().equalsIgnoreCase("Pending")){
                    verticalTextLay.setBackgroundColor(context.getResources().getColor(R.color.actionbar_blue));
                    verticalText.setText("Scheduled");

                    if(ei.workOrderData.getStatus().equalsIgnoreCase("Progress")) {
                        // The end is the scheduled start plus the allotted time. A start at 10:00
                        // with 2 hours gives an end of 12:00, so at 12:30 the label becomes
                        // HeldUp.
                        Date endTime = new Date(siteTime.getTime() + allottedMillis);

                        if (currentTime.compareTo(endTime) > 0) {
                            verticalTextLay.setBackgroundColor(context.getResources().getColor(android.R.color.holo_orange_light));
                            verticalText.setText("HeldUp");
                        }
                    }
                }
                else{
                    // Any other status shows its own text on gray.
                    verticalTextLay.setBackgroundColor(context.getResources().getColor(R.color.gray));
                    verticalText.setText(ei.workOrderData.getStatus());
                }
            }
        }catch (ParseException p){
            LogUtils.e("ShowStatus", p.getMessage());
        }
    }
}
