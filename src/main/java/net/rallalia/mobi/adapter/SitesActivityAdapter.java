/*
 * Shows a list of sites, each row with the company as its title and a two-line subtitle. The
 * subtitle is "ID: " with the site id, then "Contact: " with a comma-joined address. The list is
 * copied at construction, so later changes to the caller's list do not appear here. Rows are
 * recycled through a ViewHolder kept in each view's tag.
 */
package net.rallalia.mobi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.rallalia.mobi.R;
import net.rallalia.mobi.model.SiteModel;

public class SitesActivityAdapter extends BaseAdapter{

    private LayoutInflater mInflater;
    private ArrayList<SiteModel.Datum> mList;
    private Context mContext;

    public SitesActivityAdapter(Context context, List<SiteModel.Datum> list) {

        this.mInflater = LayoutInflater.from(context);
        this.mList = new ArrayList<SiteModel.Datum>(list);
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return this.mList.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int i, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Views are looked up only when a row is first inflated; a recycled view brings its holder
        // back through getTag, so each TextView is found once per view.
        if (convertView == null) {
            convertView = this.mInflater.inflate(R.layout.inflate_site_activity, null);
            holder = new ViewHolder();

            holder.subTitle = (TextView) convertView
                    .findViewById(R.id.tv_site_subtitle);

            holder.title = (TextView) convertView
                    .findViewById(R.id.tv_site_title);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String address = getAddress(mList.get(i).getAddress());
        holder.subTitle.setText("ID: " + mList.get(i).getSiteid() + "\nContact: " + address);
        holder.title.setText(mList.get(i).getCompany());

        return convertView;
    }

    public static class ViewHolder {
        TextView title, subTitle;
    }

    /**
     * Joins the non-blank parts in the order street, city, state abbreviation, country, separated
     * by ", ". Blank tests use trim, but the parts are appended untrimmed, and a blank country
     * leaves a trailing separator: street "1 Main St", city "", state "TX", country "" gives "1
     * Main St, TX, ". Every part must be non-null, since trim is called on each.
     */
    private String getAddress(SiteModel.Datum.Address address) {
        StringBuilder builder = new StringBuilder();

        if (!address.getStreet().trim().isEmpty()) {
            builder.append(address.getStreet());
            builder.append(", ");
        }

        if (!address.getCity().trim().isEmpty()) {
            builder.append(address.getCity());
            builder.append(", ");
        }

        if (!address.getStateabbr().trim().isEmpty()) {
            builder.append(address.getStateabbr());
            builder.append(", ");
        }

        if (!address.getCountry().trim().isEmpty()) {
            builder.append(address.getCountry());
        }

        return builder.toString();
    }
}
