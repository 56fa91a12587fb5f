/*
 * Lists the files saved offline for a work order, one row each, and lets the user open, delete or
 * upload them. Rows read the list held in the ALUpDocModel given at construction. Tapping a row
 * opens its file, a long press asks before deleting it, and tapping the sync icon sends the file
 * as a picture or a document depending on the group's type. Uploads sign a request on the shared
 * CustomHeader and report back through onSuccess or onFailure, which remove the uploaded item or
 * show an error. A file found missing on either tap is removed from the local database and the
 * list at once.
 */
package net.rallalia.mobi.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;

import net.renladex.lib.core.BaseActivity;
import net.renladex.lib.core.CustomHeader;
import net.renladex.lib.core.MyCallback;
import net.renladex.lib.core.RestCallback;
import net.renladex.lib.core.RestService;
import net.rallalia.mobi.R;
import net.rallalia.mobi.activity.WorkOrderDetailActivity;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.fileexplorer.OpenFile;
import net.rallalia.mobi.fragment.DocumentsFragment;
import net.rallalia.mobi.fragment.PicturesFragment;
import net.rallalia.mobi.model.PostAuthTokenModel;
import net.rallalia.mobi.utils.Connectivity;
import net.rallalia.mobi.utils.ConvertStringToMD5;
import net.rallalia.mobi.utils.GlobalVariables;
import net.rallalia.mobi.utils.UtilityDialog;
import net.rallalia.mobi.utils.UtilitySingleton;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class OfflineItemsAdapter extends ArrayAdapter<Transaction.UpDocModel>
		implements View.OnClickListener, View.OnLongClickListener, RestCallback {

	private Context context;
	/**
	 * type is the group's kind: sync uploads a picture only for "picture" and a document only for
	 * "documents", and does nothing for any other value.
	 */
	private String wo_id, type;

	/**
	 * Same list object as allItems.alUpDocModel, so removing a row here also removes it from
	 * allItems.
	 */
	private ArrayList<Transaction.UpDocModel> alUpDocModel;
	private Transaction.ALUpDocModel allItems;
	
	private LayoutInflater vi;
	private Fragment parent;
	/**
	 * Item from the most recent sync tap; onSuccess deletes this one from the database and the
	 * list.
	 */
	private Transaction.UpDocModel uploadingItem;
	
	
	public OfflineItemsAdapter(Fragment parent, Context context, Transaction.ALUpDocModel allItems) {
		// No items are handed to ArrayAdapter, because getItem and getCount are overridden to read
		// alUpDocModel instead.
		super(context, 0);
		this.context = context;
		this.wo_id = allItems.wo_id;
		this.type = allItems.type;
		alUpDocModel = allItems.alUpDocModel;
		this.parent = parent;
		this.allItems = allItems;
		vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = vi.inflate(R.layout.inflate_offline_fragment, null);

			holder.tv_file_name = (TextView) convertView.findViewById(R.id.tv_file_name);
			holder.tv_file_type = (TextView) convertView.findViewById(R.id.tv_file_type);
			holder.tv_file_comment = (TextView) convertView.findViewById(R.id.tv_file_comment);
			holder.iv_sync = (ImageView) convertView.findViewById(R.id.iv_sync);

			convertView.setTag(holder);
		}

		else
			holder = (ViewHolder) convertView.getTag();

			// Refreshed on every bind, since a recycled row still carries the position it showed
			// before; onClick and onLongClick read it back from the tags.
			holder.position = position;
			holder.iv_sync.setTag(position);
					
		convertView.setOnClickListener(this);
		convertView.setOnLongClickListener(this);
		
		holder.iv_sync.setOnClickListener(this);
		
		Transaction.UpDocModel item = getItem(position);
		
		// Shows the text after the last separator, so "/sdcard/docs/a.pdf" shows "a.pdf"; a path
		// with no separator gives lastIndexOf -1, so the whole path is shown.
		holder.tv_file_name.setText("File Name: " + item.filePath.substring(item.filePath.lastIndexOf(File.separator) +1));
		holder.tv_file_type.setText("Type: " + item.subType);
		holder.tv_file_comment.setText("Comment: " + item.comments);
		
		
		return convertView;
	}

	static class ViewHolder {
		int position;
		TextView tv_file_name;
		TextView tv_file_type;
		TextView tv_file_comment;
		ImageView iv_sync;
	}

	@Override
	public Transaction.UpDocModel getItem(int position) {
		// Returns null for a null or empty list; otherwise position must be within the list's
		// range.
		return (alUpDocModel != null && !alUpDocModel.isEmpty() ? 
				alUpDocModel.get(position) : null);
	}
	
	@Override
	public int getCount() {
		return (alUpDocModel != null && !alUpDocModel.isEmpty() ?
				alUpDocModel.size() : 0);
	}

	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		switch (id) {
		// Row tap: the row's tag is the ViewHolder set in getView, and its position picks the
		// item.
		case R.id.rl_offline:
			
			ViewHolder viewHolder = (ViewHolder) v.getTag();
			int position = viewHolder.position;
			
			Transaction.UpDocModel item = getItem(position);
			
			File file = new File(item.filePath);
			if (file.exists()) {
				openFile(type, item.filePath);
				
			} else {
				Toast.makeText(context, "File does not exist", Toast.LENGTH_LONG).show();
				
				// The saved entry is dropped from the database and the list, so the missing file
				// is not offered again.
				Transaction trans = new Transaction(context);
				trans.deleteUpDocOrPic(allItems, item);
				
				alUpDocModel.remove(item);
				notifyDataSetChanged();
			}
			
			break;
			
		case R.id.iv_sync:
			
			 // Unlike the row, the sync icon's tag holds a plain Integer position, not a
			 // ViewHolder.
			 position = (Integer) v.getTag(); 
			 item = getItem(position); 
			 uploadingItem = item;
			 
			 file = new File(item.filePath);
			if (file.exists()) {
				
				 if("picture".equals(type)){
		
					 addNewImage(item.comments, file); 
				 } else if ("documents".equals(type)){
		
		 			uploadNewDocument(file, item.subType, item.comments); 
				}

			} else {
				Toast.makeText(context, "File does not exist",Toast.LENGTH_LONG).show();
	
				Transaction trans = new Transaction(context); 
				trans.deleteUpDocOrPic(allItems, item);
	
				alUpDocModel.remove(item); 
				notifyDataSetChanged(); 
			}
			 
			break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		int id = v.getId();
		
		// The tag is cast before the id is checked, so any view given this listener must carry a
		// ViewHolder tag.
		ViewHolder viewHolder = (ViewHolder) v.getTag();
		int position = viewHolder.position;
		
		final Transaction.UpDocModel item = getItem(position);
		
		switch (id) {
		case R.id.rl_offline:
			
			// Only this OK handler deletes the entry, so the database and list change only after
			// the user confirms.
			DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					Transaction trans = new Transaction(context);
					trans.deleteUpDocOrPic(allItems, item);
					
					alUpDocModel.remove(item);
					notifyDataSetChanged();
					
					dialog.dismiss();
				}
			};
			
			UtilityDialog.openOK_CancelAlert(context, okClickListener, "Delete", context.getString(R.string.del_file_conf));
			
			break;
		}
		
		// Consumed, so the release does not also run the row's tap.
		return true;
	}
	
	
	private void openFile(String fileType, String filePath) {

		try {

			if (filePath != null) {

				File inFile = new File(filePath);
				
					OpenFile.openFile(context, inFile);
					
			}

		} catch (Exception e) {
			// failures to open the file are ignored
		}
	}

	
	void uploadNewDocument(File documentFile, String type, String commentValue) {

		Transaction trans = new Transaction(context);
		// Without a connection nothing is sent and the item stays in the list for a later try.
		if (!Connectivity.isConnected(context)) {
			Toast.makeText(
					context,
					context.getString(R.string.check_internet),
					Toast.LENGTH_LONG).show();
		} else {
			// The stored login response is parsed only to get the auth token for the signed
			// request.
			String jsonFromLoginDB = trans.getLoginResponse();
			PostAuthTokenModel postAuthTokenModel = new Gson().fromJson(
					jsonFromLoginDB, PostAuthTokenModel.class);
			CustomHeader.header = CustomHeader.getInstance();
			CustomHeader.header.setToken(postAuthTokenModel.getData()
					.getToken());
			CustomHeader.header.setMethod("POST");

			String uri = "/api/1/workorder/"
					+ WorkOrderDetailActivity.workOrderId + "/document";
			CustomHeader.header.setUri(uri);

			// Method, URI and parameters are set on the shared header before the signature is
			// taken for this timestamp. The authorization then joins token, timestamp and the MD5
			// of that signature with colons, so token "abc" and timestamp "123" give "abc:123:"
			// followed by the hash.
			String timeStamp = CustomHeader.header.getTimestamp();
			// With type "Invoice" and comment "ok" this gives "type=Invoice&note=ok".
			String parameters = "type=" + type + "&note=" + commentValue;
			CustomHeader.header.setParameter((parameters));

			String signature = CustomHeader.header.getSignature(timeStamp);
			signature = ConvertStringToMD5.getMd5Hash(signature);
			String authorization = CustomHeader.header.getToken() + ":"
					+ timeStamp + ":" + signature;
			CustomHeader.header.setxAuthorization(authorization);
			// The request below casts context to BaseActivity, so the adapter must be built with
			// one. MyCallback passes the result back to this adapter's onSuccess or onFailure,
			// tagged UPLOAD_DOCUMENT.
			TypedFile typedFile = new TypedFile("multipart/form-data", documentFile);

			((BaseActivity) context)
					.getRestAdaptor()
					.create(RestService.class)
					.getToUploadDocument(
							WorkOrderDetailActivity.workOrderId,
							typedFile,
							type,
							commentValue,
							new MyCallback(context, this, true,
									null, GlobalVariables.SERVICE_MODE.UPLOAD_DOCUMENT));
		}
	}
	

	/**
	 * Follows the same signed-request steps as uploadNewDocument, but posts to the work order's
	 * picture endpoint with only a comment parameter and reports as ADD_NEW_PICTURE.
	 */
	void addNewImage(String commentValue, File imageFile) {

		Transaction trans = new Transaction(context);
		if (!Connectivity.isConnected(context)) {
			Toast.makeText(
					context,
					context.getString(R.string.check_internet),
					Toast.LENGTH_LONG).show();
		} else {
			String jsonFromLoginDB = trans.getLoginResponse();
			PostAuthTokenModel postAuthTokenModel = new Gson().fromJson(
					jsonFromLoginDB, PostAuthTokenModel.class);
			CustomHeader.header.setToken(postAuthTokenModel.getData()
					.getToken());
			CustomHeader.header.setMethod("POST");

			String uri = "/api/1/workorder/"
					+ WorkOrderDetailActivity.workOrderId + "/picture";
			CustomHeader.header.setUri(uri);

			String timeStamp = CustomHeader.header.getTimestamp();
			String parameters = "comment=" + commentValue;
			CustomHeader.header.setParameter((parameters));

			String signature = CustomHeader.header.getSignature(timeStamp);
			signature = ConvertStringToMD5.getMd5Hash(signature);
			String authorization = CustomHeader.header.getToken() + ":"
					+ timeStamp + ":" + signature;
			CustomHeader.header.setxAuthorization(authorization);

			TypedFile typedFile = new TypedFile("multipart/form-data",
					imageFile);

			((BaseActivity) context)
					.getRestAdaptor()
					.create(RestService.class)
					.getToAddNewPicture(
							WorkOrderDetailActivity.workOrderId,
							typedFile,
							commentValue,
							new MyCallback(context, this,
									true, null,
									GlobalVariables.SERVICE_MODE.ADD_NEW_PICTURE));
		}
	}

	
	@Override
	public void onSuccess(Object paramT, Response response,
			GlobalVariables.SERVICE_MODE mode) {

		// Both upload modes end the same way; any other mode is ignored.
		switch (mode) {

		case UPLOAD_DOCUMENT:
		case ADD_NEW_PICTURE:
			
			Toast.makeText(context, "File Successfully Uploaded.", Toast.LENGTH_LONG).show();
			
			Transaction trans = new Transaction(context);
			// The uploaded item is removed from the database and the list, since the server now
			// holds the file.
			trans.deleteUpDocOrPic(allItems, uploadingItem);
			
			alUpDocModel.remove(uploadingItem);
			notifyDataSetChanged();
			
			// The parent is refreshed only when its class is exactly DocumentsFragment or
			// PicturesFragment, matched by canonical name, so a subclass of either matches
			// neither.
			String parentName = parent.getClass().getCanonicalName();
			if (DocumentsFragment.class.getCanonicalName().equals(parentName)) {
				((DocumentsFragment) parent).refresh();
			} else if (PicturesFragment.class.getCanonicalName().equals(parentName)) {
				((PicturesFragment) parent).refresh();
			}

			break;
		}

	}

	@Override
	public void onFailure(RetrofitError error,
			GlobalVariables.SERVICE_MODE mode) {

		// Both upload modes share one error handler; other modes are ignored.
		switch (mode) {

		case UPLOAD_DOCUMENT:
			fails(error);
			break;

		case ADD_NEW_PICTURE:
			fails(error);
			break;

		}

	}

	/**
	 * Tells the user why an upload failed, choosing between the server's message, a connection
	 * alert and a generic text.
	 */
	void fails(RetrofitError error) {
		String errorBody = UtilitySingleton.getInstance(context)
				.getResponse(error.getResponse());
		String message = null;

		// A body that is not JSON, or that has no "message" field, leaves message null.
		if (errorBody != null) {

			try {
				JSONObject json = new JSONObject(errorBody);
				message = json.getString("message");
			} catch (Exception ex) {

				ex.printStackTrace();
			}
		}

		// Errors are sorted by their string form. An EOFException shows nothing, the listed
		// network exceptions show a connection alert, and anything else shows the server message
		// or the default text.
		if (error.toString().contains("java.io.EOFException")) {
			// an empty response body is not reported
		} else if (error.toString().contains("java.net.UnknownHostException")
				|| error.toString().contains("java.net.SocketTimeoutException")
				|| error.toString().contains("javax.net.ssl.SSLException")
				|| error.toString().contains("java.net.ConnectException")) {

			UtilityDialog.openAlert(context,
					context.getString(R.string.newrok_failure),
					context.getString(R.string.check_internet));
		} else {
			if (message == null)
				message = "Some error has occurred!";

			UtilityDialog.openAlert(context, "FAILURE", message);
		}

	}
}
