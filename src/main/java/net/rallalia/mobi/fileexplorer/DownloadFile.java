package net.rallalia.mobi.fileexplorer;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads file from given url to local storage in given directory/fileName.
 * Will call CallBack after download completed. Use setCallBack() to handle
 * task after file download OR failure.
 * 
 */

public class DownloadFile extends AsyncTask<String, Integer, String> 
{
	/**
	 * Sentinel result for any failure. onPostExecute compares against it to choose which callback
	 * runs.
	 */
	private static final String FAILURE = "failure";
	
	// Path names
	public static final String W9_DOC_PATH = "/TechLink/Documents/W9/";

	private ProgressDialog mProgressDialog;

	// String or url input
	private String http_url = null;
	
	private String mFileName = null;
	
	private String dir_name;

	// Context
	private Context mContext = null;

    // Callback
    private CallBack callBack;

	// ProgressDialog constant
	public final static int DIALOG_DOWNLOAD_PROGRESS = 0;

	/**
	 * dir and saveTo are joined by plain concatenation under external storage, so dir must end
	 * with a separator. For example, W9_DOC_PATH + "a.pdf" gives .../TechLink/Documents/W9/a.pdf.
	 */
	public DownloadFile(Context context, String http_url, String dir, String saveTo){
		this.mContext = context;
		this.http_url = http_url;
		this.dir_name = dir;
		mFileName = saveTo;
	}

	public void startExecute(){
		// Uses the URL given to the constructor. An AsyncTask can execute only once, so a second
		// call throws.
		execute(http_url);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();  
		mProgressDialog = new ProgressDialog(mContext);  
		mProgressDialog.setTitle("Downloading");
		// The dialog cannot be dismissed by the user and stays up until onPostExecute.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage("Downloading, Please Wait!");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.show();
	}

	@Override
	protected String doInBackground(String... urls) {
		String local_file_path = FAILURE;
		try {
			URL download_url = new URL(urls[0]);
			HttpURLConnection urlConnection = (HttpURLConnection) download_url.openConnection();
			urlConnection.connect();
			//Permission needed to connect to the URL
			if(urlConnection.getPermission() != null){
				Log.i("DownloadFile", "permission: "+urlConnection.getPermission().getName());
			}
			//For response message
			Log.i("DownloadFile", "response: "+urlConnection.getResponseMessage());             
			int download_file_size = urlConnection.getContentLength();
			urlConnection.disconnect();

			// A reported length of 0 counts as failure before any file is created.
			if(download_file_size == 0){
				return FAILURE;
			}
			else{
				// saveToFile opens its own stream from the URL. This connection is used only for
				// headers and is closed once they are read.
				local_file_path = saveToFile(mContext, dir_name, mFileName, download_url, download_file_size);
			}
		}catch (Exception e) {
			e.printStackTrace();
			local_file_path = FAILURE;
		}
		return local_file_path;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		// setting progress percentage
		mProgressDialog.setProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(String result) {
		mProgressDialog.dismiss();
		super.onPostExecute(result);
		// callBack must be set before the task finishes. On success it receives the message "File
		// downloaded to: <path>", not a bare path.
		if(!FAILURE.equals(result) && result != null){
			//Successfully downladed and saved to sdcard
			
			//Reference call back		
			callBack.onSuccess(result);
		}else{
			//Failure in downloading/saving file to sdcard
			
			//Reference call back		
			callBack.onFailure();
		}
	}

	private String saveToFile(Context context, String dirPath, String fileName, URL download_url, int download_file_size){
		String local_file_path = FAILURE;
		/*
	     * Define InputStreams to read from the URLConnection.
	     */
		InputStream inputStream = null;

		//File and its directory
		File file = new File(Environment.getExternalStorageDirectory(), dirPath + fileName);
        File dir = new File(Environment.getExternalStorageDirectory(), dirPath);

		/*
	     * Read bytes to the Buffer until there is nothing more to read(-1).
	     */
        OutputStream fos = null;
		try {
            dir.mkdirs();
            // createNewFile returns false for an existing file. FileOutputStream then truncates
            // it, so a previous download is overwritten.
            file.createNewFile();
            String path = file.getAbsolutePath();

            fos = new FileOutputStream(path);

			byte[] buffer = new byte[1024];
			int read = 0;
			long total = 0;
			inputStream = new BufferedInputStream(download_url.openStream());
			while ((read = inputStream.read(buffer)) != -1 ) {
				total += read;
				// Percentage of bytes received, e.g. 512000 of 1024000 gives 50. total is a long,
				// so total * 100 does not overflow int.
				publishProgress((int) (total *  100 / download_file_size));
				fos.write(buffer, 0, read);
			}
            fos.flush();
            fos.close();
            local_file_path = "File downloaded to: " + path;
		} catch (FileNotFoundException e) {
			local_file_path = FAILURE;
			e.printStackTrace();
		} catch (IOException e) {
			local_file_path = FAILURE;
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
				if (fos != null)
					fos.close();
			} catch (IOException e) {
			}
		}
		return local_file_path;
	}

    //Interface for call back
    public interface CallBack {
        void onSuccess(String path);
        void onFailure();
    }
    
    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }
}
