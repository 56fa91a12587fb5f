/*
 * Renders a list that mixes section headers and question entries, inflating a fresh row on every
 * call rather than recycling one. An entry row shows the question text. Based on whether an answer
 * exists and on the signed-in user's role from the stored user response, it then shows either the
 * answer as HTML or an Answer button wired to the listener held by QuestionsFragment.
 */
package net.rallalia.mobi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;

import net.rallalia.mobi.R;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.fragment.QuestionsFragment;
import net.rallalia.mobi.model.EntryItem;
import net.rallalia.mobi.model.Items;
import net.rallalia.mobi.model.SectionItem;
import net.rallalia.mobi.model.UserInfoModel;

public class QuestionsAdapter extends ArrayAdapter<Items> {

	private Context context;
	private LayoutInflater vi;
	private ArrayList<Items> items;
	Transaction trans;
	public QuestionsAdapter(Context context, ArrayList<Items> items) {
		super(context, 0, items);
		this.context = context;
		this.items = items;
		vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		final Items i = items.get(position);
		// A null item leaves convertView as it was and returns it.
		if (i != null) {
			if (i.isSection()) {
				SectionItem si = (SectionItem) i;
				v = vi.inflate(R.layout.list_item_section, null);

				// Section headers get no click handlers and are not long-clickable, so they act as
				// plain labels.
				v.setOnClickListener(null);
				v.setOnLongClickListener(null);
				v.setLongClickable(false);

				final TextView sectionView = (TextView) v
						.findViewById(R.id.textView_item_section_text);
				sectionView.setText(si.getTitle());
			
			} else {
				EntryItem ei = (EntryItem) i;
				v = vi.inflate(R.layout.inflate_question_fragment, null);

				final TextView tvTitle = (TextView) v
						.findViewById(R.id.textView_question);
				final ImageView ivSide = (ImageView) v.findViewById(R.id.imageView1);
				
				final TextView answerText = (TextView) v.findViewById(R.id.textview_answer);
				final Button answerBtn = (Button)v.findViewById(R.id.btn_answer);
				answerBtn.setOnClickListener(QuestionsFragment.listener);
				
			

				
				tvTitle.setText(ei.appointmentDetail);
				
		
				
				ivSide.setBackgroundResource(R.mipmap.ic_question);
				
				// The button carries the question text and location joined by "###%%%", so the
				// shared listener can tell which question was tapped.
				answerBtn.setTag(ei.appointmentDetail+"###%%%"+ei.location);


		// The user record is read and parsed again for every entry row; without a stored record
		// the role lookup throws.
		trans = new Transaction(context);
		String jsonFromUnitDB = trans.getUserResponse();

		Gson gson = new Gson();
		UserInfoModel userInfoModel = gson.fromJson(jsonFromUnitDB,
				UserInfoModel.class);
		if(userInfoModel.getData().getRole().equalsIgnoreCase("employee") || userInfoModel.getData().getRole().equalsIgnoreCase("installer")){
			answerBtn.setVisibility(View.VISIBLE);
		}else{
			answerBtn.setVisibility(View.GONE);
		}
					
					
				// Both branches here replace the visibility chosen above. An answered question
				// hides the button and shows the answer; an unanswered one shows the button to
				// installers only.
				if(! ei.time.equals("")){
					
					answerText.setVisibility(View.VISIBLE);
					answerText.setText(Html.fromHtml(ei.time));
					answerBtn.setVisibility(View.GONE);
					
				}else{
					
					answerText.setVisibility(View.GONE);
					if(userInfoModel.getData().getRole().equalsIgnoreCase("installer")){
					answerBtn.setVisibility(View.VISIBLE);
					}else{
					answerBtn.setVisibility(View.GONE);
					}
				}
				
			}
		}

		return v;
	}

}
