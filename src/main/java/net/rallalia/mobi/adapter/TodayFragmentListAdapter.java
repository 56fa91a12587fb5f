/*
 * Binds a list of headers and work-order rows. Each work-order row gets a colored vertical status
 * badge, "WO# " with the order id, the scheduled site time, and site number, company, city and
 * state from the host HomeActivity. A star appears when the order's last-modified fields differ
 * from the value kept in lastModifiedList. The badge depends on the status and on the current time
 * against the scheduled GMT time, and it is hidden when the stored user response names a client
 * role. Every row is inflated anew, and exceptions are logged, so a row that fails midway comes
 * back partly filled.
 */
package net.rallalia.mobi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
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

public class TodayFragmentListAdapter extends ArrayAdapter<Items> {

    /**
     * Each entry is read as a work order id and a last-modified value split on "#"; only the first
     * two parts are used.
     */
    ArrayList<String> lastModifiedList;

    private LayoutInflater vi;
    private ArrayList<Items> items;
    private Context context;
    /**
     * Replaced by a new Transaction for every entry row bound.
     */
    private Transaction trans;
    public TodayFragmentListAdapter(Context context, ArrayList<Items> items, ArrayList<String> lastModifiedList) {
        super(context, 0, items);
        this.context = context;
        this.items = items;
        this.lastModifiedList = lastModifiedList;
        vi = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LogUtils.e("TodayFragmentLA", "init");
    }

    @SuppressLint("NewApi")
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        final Items i = items.get(position);

        // One handler wraps the whole row. A null field, an unreadable user response or a context
        // that is not a HomeActivity is logged here, and v is returned as far as it got.
        try {
            if (i != null) {
                if (i.isSection()) {
                    SectionItem si = (SectionItem) i;
                    v = vi.inflate(R.layout.list_item_section, null);

                    v.setOnClickListener(null);
                    v.setOnLongClickListener(null);
                    v.setLongClickable(false);

                    TextView sectionView = (TextView) v
                            .findViewById(R.id.textView_item_section_text);
                    sectionView.setText(si.getTitle());
                } else {

                    EntryItem ei = (EntryItem) i;
                    v = vi.inflate(R.layout.inflate_workorder_home, null);

                    LinearLayout verticalTextLay = (LinearLayout) v.findViewById(R.id.verticalTextLayout);
                    ImageView starImage = (ImageView) v.findViewById(R.id.starImage);
                    // The star is hidden up front, so only a detected change below shows it.
                    starImage.setVisibility(View.GONE);
                    TextView site_id = (TextView) v.findViewById(R.id.site_id);
                    VerticalLabelView verticalText = (VerticalLabelView) v.findViewById(R.id.status);

                    verticalText.setTextColor(Color.WHITE);
                    verticalText.setTextSize(25);
                    verticalText.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);



                    Calendar calendar = Calendar.getInstance();
                    Date currentTime = calendar.getTime();
                    // The GMT string must match "yyyy-MM-dd HH:mm:ss z", with a zone after the
                    // time, or parse throws ParseException.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");

                    // allotted hours in milliseconds
                    long allottedMillis = (long) (ei.workOrderData.getAllottedHours() * 3600000f);

                    // siteTime is parsed before any status check, so an unparseable time skips
                    // every branch, including "Tech On Site", and the badge keeps its layout
                    // defaults.
                    try {

                        Date siteTime = sdf.parse(ei.workOrderData.getScheduled().getGmtTime());

                        // A Scheduled order turns red "Late" once the current time is past its
                        // scheduled time; until then it is blue "Scheduled".
                        if (ei.workOrderData.getStatus().equalsIgnoreCase("Scheduled")) {
                            if (currentTime.compareTo(siteTime) > 0) {
                                verticalTextLay.setBackgroundColor(context.getResources().getColor(android.R.color.holo_red_dark));
                                verticalText.setText("Late");
                            } else {
                                verticalTextLay.setBackgroundColor(context.getResources().getColor(R.color.actionbar_blue));
                                verticalText.setText("Scheduled");

                            }
                        } else if (ei.workOrderData.getStatus().equalsIgnoreCase("Tech On Site")) {
                            verticalTextLay.setBackgroundColor(context.getResources().getColor(android.R.color.holo_green_dark));
                            verticalText.setText("On Site");
                        } else if (ei.workOrderData.getStatus().equalsIgnoreCase("Progress")
                                || ei.workOrderData.getStatus().equalsIgnoreCase("Pending")) {
                            verticalTextLay.setBackgroundColor(context.getResources().getColor(R.color.actionbar_blue));
                            verticalText.setText("Scheduled");
                            if (ei.workOrderData.getStatus().equalsIgnoreCase("Progress")) {

                                // With a scheduled time of 10:00 and 1.5 allotted hours (5,400,000
                                // ms), the end time is 11:30. At 11:31 a Progress order turns
                                // orange "HeldUp"; before that it stays blue "Scheduled". Pending
                                // orders never reach this check.
                                Date endTime = new Date(siteTime.getTime() + allottedMillis);

                                if (currentTime.compareTo(endTime) > 0) {
                                    verticalTextLay.setBackgroundColor(context.getResources().getColor(android.R.color.holo_orange_light));
                                    verticalText.setText("HeldUp");
                                }
                            }
                        }else {
                            // Any other status is shown as its own text on gray.
                            verticalTextLay.setBackgroundColor(context.getResources().getColor(R.color.gray));
                            verticalText.setText(ei.workOrderData.getStatus());
                        }
                    } catch (ParseException e) {

                        LogUtils.e("ShowStatus", e.getMessage());
                    }


                    // The user record is read from local storage and parsed for every entry row;
                    // if the parse yields no data, the call chain below throws and the outer
                    // handler logs it.
                    trans = new Transaction(context);
                    String jsonFromUnitDB = trans.getUserResponse();
                    UserInfoModel userInfoModel = new Gson().fromJson(jsonFromUnitDB, UserInfoModel.class);

                    // Client users see no badge, although its color and text are still set above.
                    if(userInfoModel.getData().getRole().equalsIgnoreCase("client")){
                        verticalTextLay.setVisibility(View.GONE);
                    }

                    TextView appointmentDetail = (TextView) v
                            .findViewById(R.id.name);

                    TextView time = (TextView) v
                            .findViewById(R.id.date);

                    TextView view = (TextView) v
                            .findViewById(R.id.text);
                    TextView textViewAddress = (TextView)v.findViewById(R.id.address);
                    // clientName is found by the same id as view and ends up showing the company
                    // or its placeholder.
                    final TextView clientName = (TextView) v
                            .findViewById(R.id.text);

                    if (null != appointmentDetail) {
                        appointmentDetail.setText("WO# "
                                + ei.workOrderData.getId());
                    }

                    if (null != time) {
                        String strFDate = DateUtils.formatToGeneralTime(ei.workOrderData.getScheduled().getSiteTime());
                        time.setText(strFDate);
                    }

                    // The row tag packs the work order id and the site id into one string,
                    // separated by "####%%%".
                    v.setTag(ei.workOrderData.getId() + "####%%%" + ei.workOrderData.getSiteId());

                    // The context must be a HomeActivity; any other context throws here, so the
                    // row stops before the site texts and the star check.
                    HomeActivity activity = (HomeActivity) context;
                    SiteModel.Datum siteData = activity.getSiteInfo(""+ei.workOrderData.getSiteId());
                    // When the site lookup returns null, placeholder texts stand in for the site,
                    // company and address.
                    if (siteData != null) {
                        site_id.setText("Site# " + siteData.getSiteid());
                        clientName.setText(siteData.getCompany());
                        textViewAddress.setText(siteData.getAddress().getCity() + ", " + siteData.getAddress().getState());
                    } else {
                        site_id.setText("Updating Site..");
                        clientName.setText("Updating Company..");
                        textViewAddress.setText("Updating Address..");

                    }

                        try{
                            // A null or empty lastModifiedList skips the check and leaves the star
                            // hidden.
                            if(lastModifiedList!=null && lastModifiedList.size() > 0){
                                boolean isModified = false;
                                for(int j=0; j < lastModifiedList.size(); j++){

                                    // An entry without "#" throws on index 1, but only when its id
                                    // matches; the inner handler logs it and the star stays
                                    // hidden.
                                    String[] lastModifiedArr = lastModifiedList.get(j).split("#");

                                    if(lastModifiedArr[0].equalsIgnoreCase(ei.workOrderData.getId())){


                                        // The fresh value is the last-modified fields joined with
                                        // no separator in this fixed order. It must equal the
                                        // trimmed stored value, ignoring case.
                                        String newModifiedValue =   ei.workOrderData.getLastModified().getDocuments() +
                                                ei.workOrderData.getLastModified().getNotes() +
                                                ei.workOrderData.getLastModified().getWorkorder() +
                                                ei.workOrderData.getLastModified().getSite() +
                                                ei.workOrderData.getLastModified().getPictures() +
                                                ei.workOrderData.getLastModified().getDocuments() +
                                                ei.workOrderData.getLastModified().getDocuments() +
                                                ei.workOrderData.getLastModified().getTasks();

                                        LogUtils.v("Last_Modified", lastModifiedArr[1].trim() +"\n New Modified" + newModifiedValue);
                                        // A mismatch marks the row modified and ends the scan,
                                        // while a match sets the flag back to false and scanning
                                        // goes on. Stored "42#abc" against a new value "abd" shows
                                        // the star; equal values hide it.
                                        if(!lastModifiedArr[1].trim().equalsIgnoreCase(newModifiedValue))
                                        {
                                            LogUtils.v("Last_Modified", "Modified Not");
                                            isModified = true;
                                            break;
                                        }

                                        else {
                                            LogUtils.v("Last_Modified", "Modified");

                                            isModified = false;
                                      }
                                    }

                                }

                                // An id with no stored entry leaves isModified false, so such
                                // orders show no star.
                                if(isModified){
                                    starImage.setVisibility(View.VISIBLE);

                                }else {
                                    starImage.setVisibility(View.GONE);

                                }



                            }


                        }catch(Exception e){
                            // Reached for a malformed entry or a missing last-modified record on a
                            // matching id; the star keeps the hidden state set earlier.
                            LogUtils.e("Last_Modified", e.getMessage());
                        }


                }


            }
        } catch (Exception e) {
            LogUtils.e("TodayFragmentLA", e.getMessage());
        }

        return v;
    }




}
