/*
 * Manages the app's folders on external storage and copies files between paths.
 * createDefaultDirectory builds the app folder with its videos, pdf, temp, folder and faq
 * subfolders on first run, and on later runs empties the temp and folder subfolders. The static
 * helpers check whether external storage is mounted, resolve an app-specific files folder, and
 * copy one file into another directory.
 */
package com.quaranix.pma.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.quaranix.pma.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DirectoryUtils {
	
	public void createDefaultDirectory(String appName, Activity activity){		
		
		// The root sits directly under external storage and is named after appName.
		File direct = new File(Environment.getExternalStorageDirectory()+"/"+appName);
		
		if(!direct.exists()){
			
			// mkdir creates only this last level; if it fails, a toast is shown, the activity
			// closes and no subfolders are attempted.
			if(direct.mkdir()){				
				
				File videosFolder = new File(Environment.getExternalStorageDirectory()+"/"+appName+"/"+activity.getResources().getString(R.string.tag_folder_videos));			
				videosFolder.mkdir();			
				
				File pdfFolder = new File(Environment.getExternalStorageDirectory()+"/"+appName+"/"+activity.getResources().getString(R.string.tag_folder_pdf));													
				pdfFolder.mkdir();
				
				File tempFolder = new File(Environment.getExternalStorageDirectory()+"/"+appName+"/"+activity.getResources().getString(R.string.tag_folder_temp));													
				tempFolder.mkdir();				
				
				File folderFolder = new File(Environment.getExternalStorageDirectory()+"/"+appName+"/"+activity.getResources().getString(R.string.tag_folder_folder));													
				folderFolder.mkdir();
				
				File faqFolder = new File(Environment.getExternalStorageDirectory()+"/"+appName+"/"+activity.getResources().getString(R.string.tag_folder_faq));													
				faqFolder.mkdir();
				
								
			}else{
				
				Toast.makeText(activity,
					activity.getResources().getString(R.string.toast_insert_sdcard), Toast.LENGTH_LONG)
					.show();
				// Closes the calling activity when the root folder cannot be created.
				activity.finish();
			}
			
		}else{
			//check if temp folder present
			File tempFolder = new File(Environment.getExternalStorageDirectory()+"/"+appName+"/"+activity.getResources().getString(R.string.tag_folder_temp));
			
			// Clears leftovers from earlier runs; delete does not recurse, so a non-empty nested
			// directory stays.
			if(tempFolder.isDirectory()){
			    String[] folderItems = tempFolder.list();
			    for (int i = 0; i < folderItems.length; i++) {
			        new File(tempFolder, folderItems[i]).delete();
			    }
			}
			
			
			//check if folder folder present
			File folderFolder = new File(Environment.getExternalStorageDirectory()+"/"+appName+"/"+activity.getResources().getString(R.string.tag_folder_folder));
			
			if(folderFolder.isDirectory()){
			    String[] folderItems = folderFolder.list();
			    for (int i = 0; i < folderItems.length; i++) {
			        new File(folderFolder, folderItems[i]).delete();
			    }
			}
		}
	}
	
	
	/**
	 * True only when the storage state is exactly MEDIA_MOUNTED, so a read-only mount counts as
	 * unavailable.
	 */
	public static boolean isExternalDirectoyAvailable(){		
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	@SuppressLint("NewApi")
	public static  String getFolderPath(Context context, String foldername) {				
		// Returns the app-specific external files path for foldername, which the platform creates
		// if needed.
		return  context.getExternalFilesDir(foldername).toString();
	}
	
	 /**
	  * Despite the name, this only copies; the source file is left in place.
	  */
	 public static void moveFile(String inputPath, String inputFile, String outputPath) {

		    InputStream in = null;
		    OutputStream out = null;
		    try {

		        //create output directory if it doesn't exist
		        File dir = new File (outputPath); 
		        // mkdirs also creates any missing parent directories of outputPath.
		        if (!dir.exists())
		        {
		            dir.mkdirs();
		        }


		        in = new FileInputStream(inputPath + "/" + inputFile);        
		        // The copy keeps the file name, and an existing file at the target is overwritten.
		        out = new FileOutputStream(outputPath + "/" + inputFile);

		        byte[] buffer = new byte[1024];
		        int read;
		        while ((read = in.read(buffer)) != -1) {
		          out.write(buffer, 0, read);
		        }
		        in.close();

		        // write the output file
		        out.flush();
		        out.close();

		    } 

		    catch (FileNotFoundException fnfe1) {
		        // Failures are only logged, so the caller gets no signal that the copy did not
		        // happen.
		        Log.e("tag", "" + fnfe1);
		    }

		    catch (Exception e) {
		        Log.e("tag", "" + e);
		    }

		    finally {
		        // Closing again in finally covers the paths where an exception skipped the closes
		        // above.
		        try { if (in != null) in.close(); } catch (Exception e) { }
		        try { if (out != null) out.close(); } catch (Exception e) { }
		    }

		}
	
	

}
