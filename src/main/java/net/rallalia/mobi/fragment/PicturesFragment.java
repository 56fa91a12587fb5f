/*
 * Shows the pictures attached to the work order whose id is in
 * WorkOrderDetailActivity.workOrderId, and lets employee or installer users add new ones from the
 * camera or the gallery with a comment. When connected it fetches the list from the server and
 * stores the JSON together with the Last-Modified header, so later fetches send If-Modified-Since;
 * offline it shows that stored copy. A new picture goes from onActivityResult through a size check
 * and showAddPictureDialog to addNewImage, which either uploads it as a signed multipart POST or
 * queues its file path in the database. The bOffLine button switches between stored server
 * pictures and those queued offline, tracked by viewing_synced_pics. Each request is signed
 * through the shared CustomHeader.header, whose fields are set right before the call that uses
 * them.
 */
package net.rallalia.mobi.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import net.renladex.lib.core.BaseActivity;
import net.renladex.lib.core.CustomHeader;
import net.renladex.lib.core.MyCallback;
import net.renladex.lib.core.RestCallback;
import net.renladex.lib.core.RestService;
import net.rallalia.mobi.R;
import net.rallalia.mobi.activity.WorkOrderDetailActivity;
import net.rallalia.mobi.adapter.OfflineItemsAdapter;
import net.rallalia.mobi.adapter.PictureAdapter;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.model.AddNewPictureModel;
import net.rallalia.mobi.model.PictureModelNew;
import net.rallalia.mobi.model.PostAuthTokenModel;
import net.rallalia.mobi.model.UserInfoModel;
import net.rallalia.mobi.utils.Connectivity;
import net.rallalia.mobi.utils.ConvertStringToMD5;
import net.rallalia.mobi.utils.GlobalVariables;
import net.rallalia.mobi.utils.LogUtils;
import net.rallalia.mobi.utils.MediaStoreMgr;
import net.rallalia.mobi.utils.UtilityDialog;
import net.rallalia.mobi.utils.UtilitySingleton;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Receives service results through RestCallback, dispatched by SERVICE_MODE, and acts as the click
 * listener for the menu actions and the toggle button, and as the scroll listener that hides the
 * floating menu.
 */
public class PicturesFragment extends Fragment implements RestCallback, View.OnClickListener,
		AbsListView.OnScrollListener, WorkOrderDetailActivity.UpdateFragmentListener {
	private FloatingActionsMenu fabMenu;
	/**
	 * Request codes that tell onActivityResult whether a result came from the gallery chooser or
	 * the camera.
	 */
	private static final int SELECT_FILE = 200;
	/**
	 * File chosen by the last successful onActivityResult; addNewImage reads it after the dialog
	 * closes, so it must be set before Add is pressed.
	 */
	private File mImageFile;
	private static final int REQUEST_CAMERA = 100;
	private View rootView;
	/**
	 * Replaced as a whole on every load from the server or the database rather than merged.
	 */
	private List<PictureModelNew.Datum> modelList = new ArrayList<PictureModelNew.Datum>();
	private static final String ARG_POSITION = "position";
	private int position;
	private ListView listView;
	private static boolean isSignOn = false;
	private Transaction trans;
	/**
	 * Last visible position seen at the previous scroll-state change, compared with the new one to
	 * tell the scroll direction.
	 */
	private int lastVisibleItem;
	/** True while the stored server pictures are shown instead of the pending offline ones */
	private boolean viewing_synced_pics;
	private Button bOffLine;

	/**
	 * Keeps the position in the arguments bundle, which the framework restores when it recreates
	 * the fragment, so onCreate can read it back.
	 */
	public static PicturesFragment newInstance(int position) {
		PicturesFragment f = new PicturesFragment();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		trans = new Transaction(getActivity());
		position = getArguments().getInt(ARG_POSITION);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_pictures, container, false);

		viewing_synced_pics = true;

		listView = (ListView) rootView.findViewById(R.id.listview);

		View actionGallery = rootView.findViewById(R.id.action_gallery);
		View actionCamera = rootView.findViewById(R.id.action_camera);
		actionGallery.setOnClickListener(this);
		actionCamera.setOnClickListener(this);
		fabMenu = (FloatingActionsMenu) rootView.findViewById(R.id.multiple_actions);

		bOffLine = (Button) rootView.findViewById(R.id.bOffLine);
		bOffLine.setOnClickListener(this);

		trans = new Transaction(getActivity());
		String jsonFromUnitDB = trans.getUserResponse();// Json String from DB
		Gson gson = new Gson();
		UserInfoModel userInfoModel = gson.fromJson(jsonFromUnitDB, UserInfoModel.class);

		// Role comparison ignores case; only these two roles get the add-picture menu, every other
		// role has it removed from the layout.
		if (userInfoModel.getData().getRole().equalsIgnoreCase("employee")
				|| userInfoModel.getData().getRole().equalsIgnoreCase("installer")) {

			fabMenu.setVisibility(View.VISIBLE);

		} else {
			fabMenu.setVisibility(View.GONE);
		}
		// Online the list comes from the server with If-Modified-Since; offline the database copy
		// from the last successful fetch is shown instead.
		boolean connected = Connectivity.isConnected(getActivity());
		// load pictures if connected
		if (connected) {
			loadImagesGrid(true);

		} else { // load pictures offline
			loadStoredPictures();
		}

		return rootView;

	}// end oncreateview

	/**
	 * Resets the toggle to the synced view, shows the stored copy at once, then requests the
	 * server list so a newer result can replace it.
	 */
	public void refresh() {
		bOffLine.setText(getString(R.string.view_offline_pics));
		loadStoredPictures();
		viewing_synced_pics = true;
		loadImagesGrid(true);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// When the page becomes visible while the fragment is already resumed, onResume is run
		// again.
		if (isVisibleToUser) {
			if (isResumed()) {
				onResume();
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		if (getUserVisibleHint()) {
		}

	}

	// === BEGIN OFFLINE ===

	/** Load files saved on offline mode and not uploaded yet */
	private void loadQueuedPictures() {
		// Reads entries saved by addNewImage under the same work order id and the "picture" type.
		Transaction transactions = new Transaction(getActivity());
		Transaction.ALUpDocModel allItems = transactions.getUpDocOrPic(
				WorkOrderDetailActivity.workOrderId, "picture");

		// Stays null when there is no root view; every use of it below sits inside a rootView
		// check.
		FrameLayout error_frame = null;
		if (rootView != null)
			error_frame = (FrameLayout) rootView.findViewById(R.id.overlayed);

		boolean hasItems = false;
		if (allItems != null && allItems.alUpDocModel != null && allItems.alUpDocModel.isEmpty() == false)
			hasItems = true;

		if (hasItems) {

			// The adapter gets this fragment as well as the activity, along with every queued
			// entry.
			OfflineItemsAdapter adapter = new OfflineItemsAdapter(this, getActivity(),
					allItems);
			listView.setAdapter(adapter);

			if (rootView != null) {
				error_frame.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}

		} else {
			// With nothing queued the list is hidden and the activity shows the no-pictures
			// message in the overlay frame.
			if (rootView != null) {
				String message = getResources().getString(R.string.no_pictures);
				listView.setVisibility(View.GONE);
				((WorkOrderDetailActivity) getActivity()).showFragmentError(message,
						error_frame);
			}
		}
	}

	/** Load the pictures stored in the database */
	private void loadStoredPictures() {
		String jsonFromDB = "";
		// Element 0 of the stored record holds the pictures JSON; with no record the empty string
		// stays and no parsing happens.
		String[] jsonMs = trans.getPictures(WorkOrderDetailActivity.workOrderId);
		if (jsonMs != null && jsonMs.length > 0) {
			jsonFromDB = jsonMs[0]; // get pictures json from db
		}

		// A fresh empty list, so when nothing is stored the size check below leads to the
		// no-pictures message.
		modelList = new ArrayList<PictureModelNew.Datum>();

		if (jsonFromDB != null) {

			if (jsonFromDB.length() > 0) {
				Gson gson = new Gson();
				PictureModelNew pictureModelNew = gson.fromJson(jsonFromDB,
						PictureModelNew.class);
				modelList.removeAll(modelList);
				modelList = pictureModelNew.getData();

				System.out.println("$$$$$$$$ modelList siee ==> " + modelList.size());

				GsonBuilder gsonBuilder = new GsonBuilder();
				Gson jsonBuilder = gsonBuilder.setPrettyPrinting().create();
				String jsonString = jsonBuilder.toJson(pictureModelNew);
				System.out.println("json String ==> " + jsonString);
			}

			// A non-empty list is grouped by day and shown; an empty one hides the list and shows
			// the error overlay.
			if (modelList.size() > 0) {
				addDataToList(modelList);

				if (rootView != null) {
					FrameLayout error_frame = (FrameLayout) rootView
							.findViewById(R.id.overlayed);
					error_frame.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}

			} else {
				if (rootView != null) {
					FrameLayout error_frame = (FrameLayout) rootView
							.findViewById(R.id.overlayed);
					if (modelList.isEmpty()) {
						String message = getResources().getString(R.string.no_pictures);
						listView.setVisibility(View.GONE);
						((WorkOrderDetailActivity) getActivity()).showFragmentError(
								message, error_frame);
					}
				}
			}
		}
	}

	// === END OFFLINE ===

	private void addDataToList(List<PictureModelNew.Datum> modelList) {
		// Groups pictures by the day part of their created value; TreeMap sorts its keys as
		// strings, and with the zero-padded yyyy-MM-dd format that order is also the calendar
		// order.
		TreeMap<String, ArrayList<PictureModelNew.Datum>> picturesByDate = new TreeMap<String, ArrayList<PictureModelNew.Datum>>();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

		for (int i = 0; i < modelList.size(); i++) {

			String orig_date = modelList.get(i).getCreated();

			Date date;
			try {
				// parseObject reads only the leading date and ignores any time text after it, so
				// two pictures created on the same day at different hours map to one key.
				date = (Date) formatter.parseObject(orig_date);
			} catch (ParseException e) {
				UtilitySingleton
				.getInstance(getActivity())
				.ShowToast(e.getMessage(),
						getActivity());
				// On a value that does not parse, a toast shows the parser message and the loop
				// stops, so later pictures get no group while the adapter below still receives the
				// full list.
				break;
			}
			String formattedDate = formatter.format(date);

			// The first picture of a day creates its bucket; later ones are added to the list
			// already in the map.
			if (picturesByDate.get(formattedDate) == null) {

				ArrayList<PictureModelNew.Datum> items = new ArrayList<PictureModelNew.Datum>();
				items.add(modelList.get(i));
				picturesByDate.put(formattedDate, items);

			} else {

				ArrayList<PictureModelNew.Datum> items = picturesByDate
						.get(formattedDate);
				items.add(modelList.get(i));
				picturesByDate.put(formattedDate, items);
			}

		}
		LogUtils.d("productMap", "" + picturesByDate.size());

		// The adapter is given both the flat list and the day-grouped map.
		PictureAdapter adapter = new PictureAdapter(getActivity(), modelList,
				picturesByDate);
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bOffLine:
				// The button text is set to name the other view, the one a next press would switch
				// to.
				if (viewing_synced_pics) {
					((Button)v).setText( getString(R.string.view_sync_pics));
					loadQueuedPictures();
					viewing_synced_pics = false;

				} else {
					((Button)v).setText( getString(R.string.view_offline_pics));
					loadStoredPictures();
					viewing_synced_pics = true;

				}
				break;
			case R.id.action_camera: {
				fabMenu.collapse();
				// Open Camera
				Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(intentCamera, REQUEST_CAMERA);
				break;
			}
			case R.id.action_gallery: {
				fabMenu.collapse();
				// Open Gallary
				Intent intent = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");
				startActivityForResult(
						Intent.createChooser(intent, "Select File"), SELECT_FILE);

				break;
			}

		} // end switch
	}// end onclick

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// Only RESULT_OK is handled; any exception escaping either branch is caught by the
			// outer block below with no message shown.
			if (resultCode == Activity.RESULT_OK) {
				if (requestCode == REQUEST_CAMERA) { // from camera
					MediaStoreMgr mediaStoreMgr = new MediaStoreMgr();
					HashMap<String, String> pic_map = mediaStoreMgr
							.getLastCameraImages(getActivity());
					if (pic_map != null) {
						// The "main" entry holds the file path of the newest camera image.
						String largeImage = pic_map.get("main");
						Bitmap thumbnail;
						File file = new File(largeImage);
						if (file.exists()) {
							String imageName = largeImage;
							// The full camera file is decoded for the preview, while the file
							// itself is what gets uploaded.
							thumbnail = BitmapFactory.decodeFile(file
									.getAbsolutePath());
							mImageFile = new File(imageName);
							// MAX_UPLOAD_DATA_SIZE is a 12 MiB cap. It is checked on
							// the file that would be uploaded, the camera file here and the
							// re-encoded copy in the gallery branch.
							if (mImageFile.length() > GlobalVariables.MAX_UPLOAD_DATA_SIZE) {
								String message = getString(R.string.upload_data_too_big);
								Toast.makeText(getActivity(), message,
										Toast.LENGTH_LONG).show();
							} else {
								// The name is the part after the last slash, so a path ending in
								// "/Camera/IMG_1.jpg" gives "IMG_1.jpg".
								showAddPictureDialog(
										thumbnail,
										imageName.substring(
												imageName.lastIndexOf("/") + 1,
												imageName.length()));
							}
						} else {
							Toast.makeText(getActivity(), "Taking Picture failed",
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(getActivity(), "Taking Picture failed",
								Toast.LENGTH_LONG).show();
					}
				}// end camera
				else if (requestCode == SELECT_FILE) {// from gallary
					try {
						// Resolves the picked content URI to a file path through the DATA column;
						// managedQuery ties the cursor to the activity's lifecycle.
						Uri selectedImageUri = data.getData();
						String[] projection = { MediaStore.MediaColumns.DATA };
						Cursor cursor = getActivity().managedQuery(
								selectedImageUri, projection, null, null, null);
						int column_index = cursor
								.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
						cursor.moveToFirst();
						String selectedImagePath = cursor.getString(column_index);

						String imageName = "";
						// imageName is the last path segment and stays empty when the path is
						// empty.
						if (selectedImagePath.length() > 0) {

							String value[] = selectedImagePath.split("/");
							imageName = value[value.length - 1];
						}
						// The options keep their defaults, so each decodeFile call decodes the
						// full image and the second bitmap is the one kept.
						BitmapFactory.Options options = new BitmapFactory.Options();
						BitmapFactory.decodeFile(selectedImagePath, options);
						Bitmap bm = BitmapFactory.decodeFile(selectedImagePath,
								options);
						// The gallery picture is re-encoded as a JPEG copy; if that copy fails,
						// null comes back and the length call throws, which the catch below turns
						// into the failure toast.
						mImageFile = convertBitmapImageIntoFile(bm, imageName);
						if (mImageFile.length() > GlobalVariables.MAX_UPLOAD_DATA_SIZE) {
							String message = getString(R.string.upload_data_too_big);
							Toast.makeText(getActivity(), message,
									Toast.LENGTH_LONG).show();
						} else {
							showAddPictureDialog(bm, imageName);
						}

					} catch (Exception e) {
						Toast.makeText(getActivity(), "Selecting Picture failed",
								Toast.LENGTH_LONG).show();
					}
				}
			}
		} catch (Exception e) {
		}
	}// onactivityResult

	/**
	 * Compresses the bitmap to JPEG at quality 100 in memory, writes it into a folder under
	 * external storage, asks the media scanner to index it and returns the file, or null when
	 * opening or writing fails.
	 */
	File convertBitmapImageIntoFile(Bitmap thumbnail, String imageName) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		File file = new File(Environment.getExternalStorageDirectory(),
				"/TechLink/Pictures/Camera/" + imageName);
		File dir = new File(Environment.getExternalStorageDirectory(),
				"/TechLink/Pictures/Camera/");
		try {
			dir.mkdirs();
			// createNewFile does nothing when the name already exists, and FileOutputStream then
			// truncates it, so a picture with the same name overwrites the older copy.
			file.createNewFile();
			FileOutputStream fo;
			fo = new FileOutputStream(file);
			try {
				fo.write(bytes.toByteArray());
			} finally {
				// Closing in finally releases the stream even when the write throws.
				fo.close();
			}

			// reget updated media store
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			// Broadcasting the new file's URI to the media scanner lets the media store list it.
			intent.setData(Uri.fromFile(file));
			getActivity().sendBroadcast(intent);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return file;
	}

	/**
	 * Shows the picture and its name with a comment box; the back key cancels but touches outside
	 * do not, and Add hands only the comment on, since the file comes from mImageFile.
	 */
	private void showAddPictureDialog(Bitmap imageBitmap, String imageName) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.inflate_dialog_add_comment_to_image);

		ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);
		TextView picName = (TextView) dialog.findViewById(R.id.textView_picName);
		final EditText editComments = (EditText) dialog.findViewById(R.id.editText_comment);
		TextView cancel = (TextView) dialog.findViewById(R.id.textview_cancel);
		TextView add = (TextView) dialog.findViewById(R.id.textview_add);
        ViewGroup dlg_main= (ViewGroup) dialog.findViewById(R.id.dlg_main);
        UtilitySingleton.getInstance(getActivity()).setupUI(getActivity(), dialog, dlg_main);
		imageView.setImageBitmap(imageBitmap);
		picName.setText(imageName);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LogUtils.v("Picture Comment", editComments.getText().toString());
				dialog.dismiss();
				// The dialog is dismissed before the upload or queueing starts.
				addNewImage(editComments.getText().toString());
			}
		});

		dialog.show();
	}

	@Override
	public void onFailure(RetrofitError e, GlobalVariables.SERVICE_MODE mode) {
		// Only the upload and list-fetch modes are handled here; other modes are ignored.
		switch (mode) {
			case ADD_NEW_PICTURE:
				String error = UtilitySingleton.getInstance(getActivity()).getResponse(
						e.getResponse());
				if (error != null) {
					try {
						JSONObject jsonObject = new JSONObject(error);
						// A body without "message" throws and is caught below; one without "code"
						// shows no alert.
						String message = jsonObject.getString("message");

						if (jsonObject.has("code")) {
							int code = jsonObject.getInt("code");

							if (code != GlobalVariables.HTTP_NOT_MODIFIED) { // show the message unless the code is HTTP_NOT_MODIFIED
								UtilityDialog.openAlert(getActivity(), "Failure", message);
							}
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}

				// Matches on the text of the error, so connection problems named there get a
				// network alert while an end-of-stream error gets none.
				if (!e.toString().contains("java.io.EOFException")) {

					if (e.toString().contains("java.net.UnknownHostException")
							|| e.toString().contains(
							"java.net.SocketTimeoutException")
							|| e.toString().contains("javax.net.ssl.SSLException")
							|| e.toString().contains("java.net.ConnectException")) {
						UtilityDialog.openAlert(getActivity(), getResources()
								.getString(R.string.newrok_failure), getResources()
								.getString(R.string.check_internet));
					}
				}
				break;
			case GET_ALL_PICTURE:
				// A failed list fetch falls back to the copy stored in the database.
				loadStoredPictures();
				break;
			default:
				break;
		}

	}

	@Override
	public void onSuccess(Object model, Response response, GlobalVariables.SERVICE_MODE mode) {
		switch (mode) {

			case ADD_NEW_PICTURE:
				// call get all pictures service
				loadImagesGrid(false);
				break;

			case GET_ALL_PICTURE:
				PictureModelNew pictureModelNew = (PictureModelNew) model;
				modelList.removeAll(modelList);
				modelList = pictureModelNew.getData();

				System.out.println("$$$$$$$$ modelList siee ==> " + modelList.size());

				// get Last-Modified date
				String lastModified = UtilitySingleton.getLastModified(response);

				GsonBuilder gsonBuilder = new GsonBuilder();
				Gson jsonBuilder = gsonBuilder.setPrettyPrinting().create();
				// The pretty-printed JSON is what gets stored; loadStoredPictures parses this same
				// text back into a PictureModelNew.
				String jsonString = jsonBuilder.toJson(pictureModelNew);
				System.out.println("json String ==> " + jsonString);

				// insert response and last modified in db
				trans.insertNewPicture(WorkOrderDetailActivity.workOrderId, jsonString, lastModified);

				// Same display rules as loadStoredPictures: a non-empty list is grouped and shown,
				// an empty one shows the error overlay.
				if (modelList.size() > 0) {
					addDataToList(modelList);

					if (rootView != null) {
						FrameLayout error_frame = (FrameLayout) rootView
								.findViewById(R.id.overlayed);
						error_frame.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					}
				} else {
					if (rootView != null) {
						FrameLayout error_frame = (FrameLayout) rootView
								.findViewById(R.id.overlayed);
						if (modelList.isEmpty()) {
							String message = getResources().getString(R.string.no_pictures);
							listView.setVisibility(View.GONE);
							((WorkOrderDetailActivity) getActivity())
									.showFragmentError(message, error_frame);
						}

					}
				}

				break;

			default:
				break;
		}

	}

	/**
	 * Uploads the current picture file, or stores it for later upload when offline.
	 *
	 * @param commentValue
	 *            Comments associated with the picture
	 */
	void addNewImage(final String commentValue) {
		Transaction transaction = new Transaction(getActivity());
		// Offline, only the file path and the comment are queued, so the file must stay on disk
		// until it is uploaded; the view then switches to the queued list.
		if (!Connectivity.isConnected(getActivity())) {
			Transaction.UpDocModel queuedPicture = new Transaction.UpDocModel();
			queuedPicture.subType = "Offline Pics";
			queuedPicture.comments = commentValue;
			queuedPicture.filePath = mImageFile.getAbsolutePath();
			transaction.insertUpDocOrPic(
					WorkOrderDetailActivity.workOrderId,
					"picture", queuedPicture);
			Toast.makeText(getActivity(),"Saved offline", Toast.LENGTH_LONG).show();
			bOffLine.setText(getString(R.string.view_sync_pics));
			loadQueuedPictures();
			viewing_synced_pics = false;
		} else {

			// Online, the token from the stored login response signs the request.
			String jsonFromLoginDB = trans.getLoginResponse();

			Gson gson = new Gson();
			PostAuthTokenModel postAuthTokenModel = gson.fromJson(jsonFromLoginDB,
					PostAuthTokenModel.class);

			// Token, method, URI and parameter must all be set before getSignature, which builds
			// the signature from the shared header state.
			CustomHeader.header.setToken(postAuthTokenModel.getData().getToken());
			CustomHeader.header.setMethod("POST");
			String uri = "/api/1/workorder/" + WorkOrderDetailActivity.workOrderId + "/picture";
			CustomHeader.header.setUri(uri);

			// One timestamp is read and used both in the signature and in the authorization value
			// so the two match.
			String timeStamp = CustomHeader.header.getTimestamp();

			String parameters = "comment=" + commentValue;

			CustomHeader.header.setParameter(parameters);

			String signature = CustomHeader.header.getSignature(timeStamp);

			signature = ConvertStringToMD5.getMd5Hash(signature);
			// The authorization value has the form token:timestamp:md5-of-signature.
			String xAuthorization = CustomHeader.header.getToken() + ":" + timeStamp + ":" + signature;

			CustomHeader.header.setxAuthorization(xAuthorization);

			// The file is sent as a multipart part, with the comment passed as a separate
			// argument.
			TypedFile typedFile = new TypedFile("multipart/form-data", mImageFile);

			((BaseActivity) getActivity()).getRestAdaptor().create(
					RestService.class).getToAddNewPicture(
					WorkOrderDetailActivity.workOrderId,
					typedFile,
					commentValue,
					 new MyCallback<AddNewPictureModel>(getActivity(), this, true, null, GlobalVariables.SERVICE_MODE.ADD_NEW_PICTURE));
		}
	}

	/**
	 * Takes a RetrofitError directly and handles it the same way as the upload branch of
	 * onFailure: the server message unless the code means not modified, then the network alert for
	 * connection errors.
	 */
	void fails(RetrofitError e) {

		String error = UtilitySingleton.getInstance(getActivity()).getResponse(
				e.getResponse());
		if (error != null) {
			try {
				JSONObject jsonObject;

				jsonObject = new JSONObject(error);

				String message = jsonObject.getString("message");
				if (jsonObject.has("code")) {
					int code = jsonObject.getInt("code");

					if (code != GlobalVariables.HTTP_NOT_MODIFIED) { // show the message unless the code is HTTP_NOT_MODIFIED
						UtilityDialog.openAlert(getActivity(), "Failure", message);
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		if (!e.toString().contains("java.io.EOFException")) {

			if (e.toString().contains("java.net.UnknownHostException")
					|| e.toString().contains("java.net.SocketTimeoutException")
					|| e.toString().contains("javax.net.ssl.SSLException")
					|| e.toString().contains("java.net.ConnectException")) {
				UtilityDialog.openAlert(getActivity(),
						getResources().getString(R.string.newrok_failure),
						getResources().getString(R.string.check_internet));
			}
		}
	}// end fails

	/** get pictures from service */
	public void loadImagesGrid(boolean sendLastModified) {

		String jsonFromLoginDB = trans.getLoginResponse();

		Gson gson = new Gson();
		PostAuthTokenModel postAuthTokenModel = gson.fromJson(jsonFromLoginDB,
				PostAuthTokenModel.class);

		CustomHeader.header.setToken(postAuthTokenModel.getData().getToken());
		CustomHeader.header.setMethod("GET");
		String uri = "/api/1/workorder/" + WorkOrderDetailActivity.workOrderId + "/picture";
		CustomHeader.header.setUri(uri);

		String timeStamp = CustomHeader.header.getTimestamp();

		String parameters = "";

		CustomHeader.header.setParameter(parameters);

		String signature = CustomHeader.header.getSignature(timeStamp);

		signature = ConvertStringToMD5.getMd5Hash(signature);
		String xAuthorization = CustomHeader.header.getToken() + ":" + timeStamp
				+ ":" + signature;

		CustomHeader.header.setxAuthorization(xAuthorization);

		String lastModified = "";

		// With true, the stored Last-Modified value goes out as If-Modified-Since. When nothing is
		// stored the header is sent empty. An unchanged list is not handled in onSuccess, and a
		// GET_ALL_PICTURE failure falls back to the stored copy through loadStoredPictures.
		if (sendLastModified) {
			String[] jsonMs = trans.getPictures(
					WorkOrderDetailActivity.workOrderId);
			if (jsonMs != null && jsonMs.length > 0) {
				// Element 1 of the stored record holds the Last-Modified value saved by onSuccess.
				lastModified = jsonMs[1]; // get last modified from db
			}
			if (lastModified == null)
				lastModified = "";
		}

		// Set even when false, so no value left on the shared header by an earlier request goes
		// out with this one.
		CustomHeader.header.setIfModifiedSince(lastModified);

		((BaseActivity) getActivity()).getRestAdaptor().create(RestService.class)
		.getPictures(WorkOrderDetailActivity.workOrderId,
				new MyCallback<PictureModelNew>(getActivity(), this, true, null,
						"Loading...", GlobalVariables.SERVICE_MODE.GET_ALL_PICTURE));
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		int id = view.getId();
		if (fabMenu != null)
			if (id == R.id.listview) {
				int lastVisItem = view.getLastVisiblePosition();
				int lastItem = view.getCount() - 1;

				if (lastVisItem > lastVisibleItem) {
					fabMenu.collapse();

					if (fabMenu.getVisibility() == View.VISIBLE) {
						fabMenu.setVisibility(View.GONE);
					}

				} else if (lastVisItem < lastVisibleItem) {
					if (fabMenu.getVisibility() == View.GONE) {
						fabMenu.setVisibility(View.VISIBLE);
					}
				} else if (lastVisItem == lastItem) { // the last item
					// touched the bottom of the list
					if (fabMenu.getVisibility() == View.VISIBLE) {
						fabMenu.setVisibility(View.GONE);
					} else {
						fabMenu.setVisibility(View.VISIBLE);
					}
				}
				// Kept for the next call's comparison.
				lastVisibleItem = lastVisItem;
			}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	/**
	 * Loaded once on first use and reused for every later hide.
	 */
	private Animation animHide;

	private void startAnimationHide(View view) {

		if (view != null) {
			if (animHide == null)
				animHide = AnimationUtils.loadAnimation(getActivity(),
						R.anim.abc_slide_out_bottom);
			view.startAnimation(animHide);
		}
	}

	private Animation animShow;

	/**
	 * Same lazy loading as the hide animation, using the slide-out-top resource.
	 */
	private void startAnimationShow(View view) {
		if (view != null) {
			if (animShow == null)
				animShow = AnimationUtils.loadAnimation(getActivity(),
						R.anim.abc_slide_out_top);
			view.startAnimation(animShow);
		}
	}

	@Override
	public void updateSignUp() {

	}

}// end picturesfragment class
