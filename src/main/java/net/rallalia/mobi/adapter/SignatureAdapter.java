/*
 * Lists signers by name with their signature image, decoding each Base64 signature into a bitmap
 * and reusing row views through a ViewHolder.
 */
package net.rallalia.mobi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.rallalia.mobi.R;
import net.rallalia.mobi.model.SignatureModel;

/**
 * 
 * The Class SignatureAdapter.
 */
public class SignatureAdapter  extends ArrayAdapter<SignatureModel> {
	
	/** The context. */
	private Context context;
	
	/** The layout inflater. */
	private LayoutInflater vi;
	
	/** The items. */
	private ArrayList<SignatureModel> items;
	
	/**
	 * Instantiates a new signature adapter.
	 *
	 * @param context the context
	 * @param items the items
	 */
	public SignatureAdapter(Context context, ArrayList<SignatureModel> items) {
		super(context, 0, items);
		this.context = context;
		this.items = items;
		vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		SignatureModel model = items.get(position);
		ViewHolder holder;
		// Views are inflated and looked up only for a new row; a recycled row gets its holder back
		// from the tag.
		if(convertView == null){
			
			convertView = vi.inflate(R.layout.inflate_signature_fragment, null);
			holder = new ViewHolder();
			holder.tvName = (TextView) convertView.findViewById(R.id.textView_name);
			holder.ivSign = (ImageView) convertView.findViewById(R.id.imageView1);
			convertView.setTag(holder);
		}else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
				holder.tvName.setText(model.getName());
				
				// A null signature shows the launcher icon instead. Setting an image in both
				// branches keeps a recycled row from showing the previous signer's signature. An
				// undecodable string gives a null bitmap and an empty image.
				if(model.getSignature() != null)
				{
					byte[] imageAsBytes = Base64.decode(model.getSignature().getBytes(),Base64.DEFAULT);
	            final Bitmap decodedByte = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
	            
				holder.ivSign.setImageBitmap(decodedByte);
				}else{
				holder.ivSign.setImageResource(R.mipmap.ic_launcher);
				}
			
			
		return convertView;
	}
	
	/**
	 * Holds the name and signature views of one row.
	 */
	static class ViewHolder
	{
		TextView tvName;
		ImageView ivSign;
	}
}
