/*
 * Copies a PDF asset, whose name comes from a string resource, into the app's files directory and
 * asks another app to display it through a FileProvider content URI. runIntent drives the steps in
 * order: folder check, asset copy, URI creation, then a query for any activity that resolves a PDF
 * view intent. If one is found, the generic view intent is started; otherwise, or if that start
 * fails, a view intent restricted to a single reader package is tried. If that package is missing
 * too, a dialog offers store links through StoreLauncher. Each step ends quietly when it fails.
 */
package com.garvalix.anak12345;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class Pdf44031 
{
	private Intent getBasePDFIntent(Uri path)
	{
		// Implicit Intent that will start-up the Activity to view a PDF
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(path, "application/pdf");   // "mime type" identifies the type of data
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Without this grant, the receiving app could not open the FileProvider URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // the reader may read the content URI
		return intent;
	}

	
	private Intent getDataAndTypePDFIntent(Uri path)
	{
		// Implicit Intent that will start-up the Activity to view a PDF
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(path, "application/pdf");
		// On a fresh Intent, setFlags and addFlags leave the same single flag, so this builder's
		// intent matches the base one.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // permits the recipient Activity the processing of the Intent data
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
	
	
	private boolean createActivityFolder(Context c)
	{
		boolean result = true;
		File activityFolder = null;
		// Returns true when the folder already exists or when mkdirs created it, and false only
		// when creation failed.
		final String activityFolderName = c.getFilesDir() + File.separator + "Pdf44031";
		activityFolder = new File(activityFolderName);
		if (!activityFolder.exists())
			result = activityFolder.mkdirs();
		return result;
	}

	
	private boolean createProviderFile(Context c, final String resourceName, File f)
	{
		// An existing copy is deleted first so the file always holds the current asset; the result
		// of delete is ignored.
		if(f.exists())
			f.delete();
		InputStream is = null;
		OutputStream os = null;
		boolean result = true;
		try 
		{
			is = c.getAssets().open(resourceName);

			os = new FileOutputStream(f);

            final int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            int length;
            // read returns -1 at end of stream, which ends the loop. A 2500-byte asset is copied
            // in chunks of 1024, 1024 and 452.
            while ((length = is.read(buffer)) > 0) 
            {
                os.write(buffer, 0, length);
            }
		}
		catch (IOException e) 
        {
             	e.printStackTrace();
             	result = false;
        }
		finally
        {
			// Both streams are closed even after an exception. close skips null, which covers an
			// asset that failed to open.
			close(is);
			close(os);
        }
		return result;	
	}
	
	
	// Safe close of Object that implement Closeable
	private void close(Closeable closeable)
	{
		if(closeable != null)
		{
			try
			{
				closeable.close(); 
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	
	@SuppressWarnings("ResultOfMethodCallIgnored")
	public void runIntent(Context c)
	{
		// An empty resource name means no document is configured, and nothing happens.
		final String resourceName = c.getApplicationContext().getResources().getString(R.string.Pdf44031_pdf);
		Uri path = null;
			
		if (!"".equals(resourceName))
		{
			if (createActivityFolder(c))
			{
				final File localFile = new File(c.getFilesDir(), resourceName);
			
				if (createProviderFile(c, resourceName, localFile))
				{
					// The authority must match a FileProvider declared for this app. getUriForFile
					// throws IllegalArgumentException for a file outside that provider's
					// configured paths.
					path = FileProvider.getUriForFile(c, "com.garvalix.anak12345", localFile);
			
					if (isPDFReaderInstalled(c, path))
						// At least one pdf reader is present,
						// use the generic viewer
						openUsingGenericViewer(c, path);
					else
						// No pdf reader was found,
						// try Adobe Reader
						openUsingAdobe(c, path);
				}
			}
		}
	}
	
	void openUsingGenericViewer(Context c, Uri path)
	{
		if((c != null) && (path != null))
		{
			// If no activity accepts the intent despite the earlier query, the package-restricted
			// attempt is tried.
			Intent intent = getDataAndTypePDFIntent(path);
			try
			{
				c.startActivity(intent);
			}
			catch (ActivityNotFoundException e) 
	        {
	        	openUsingAdobe(c, path);
	        }
		}
	}
	
	void openUsingAdobe(final Context c, Uri path)
	{
		if((c != null) && (path != null))
		{
			Intent intent = getBasePDFIntent(path);
			// setPackage limits resolution to this one package, so startActivity throws
			// ActivityNotFoundException when it is not installed.
			intent.setPackage("com.adobe.reader");
			try
			{
				c.startActivity(intent);
			}
			catch (ActivityNotFoundException e) 
	        {
				try 
				{
					new AlertDialog
						.Builder(c)
							.setTitle("Adobe Reader")
							.setMessage(R.string.ask_to_install_adobe_reader)
							.setCancelable(true)   // "cancelable" applies to the dialog as a whole
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog, int id)
									{
										// Chooses one of three pairs of store URIs based on
										// StoreLauncher's device checks, and hands both strings of
										// the pair to openStore.
										if (StoreLauncher.isAmazonDevice()) {
										    StoreLauncher.openStore(c, "amzn://apps/android?p=com.adobe.reader", "http://www.amazon.com/gp/mas/dl/android?p=com.adobe.reader");
										} else if (StoreLauncher.isSamsungDevice()) {
                                            String samsungURI = StoreLauncher.getSamsungStoreUri("com.adobe.reader");
                                            StoreLauncher.openStore(c, samsungURI, "http://www.samsungapps.com/topApps/search.as?q=PDF");
                                        } else {
                                            StoreLauncher.openStore(c, "market://details?id=com.adobe.reader", "https://play.google.com/store/apps/details?id=com.adobe.reader");
                                        }
                                    }
                                })
							.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog, int id)
									{
										dialog.cancel();
									}	
								})
					    .create()
						.show();
				}
				catch (ActivityNotFoundException e1) 
				{
					// Runs only if an ActivityNotFoundException is thrown while the dialog is
					// being built or shown.
					Toast.makeText(c, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
				}
	        }
		}
	}
	
	
	/**
	 * Returns true as soon as one activity matches the base PDF intent with
	 * MATCH_DEFAULT_ONLY. A null list counts as none.
	 */
	boolean isPDFReaderInstalled(Context c, Uri path)
	{
		boolean result = false;
		if(c != null)
		{
			Intent intent = getBasePDFIntent(path);
			List<ResolveInfo> packages = c.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			
			if (packages != null)
				result = !packages.isEmpty();
		}
		return result;
	}
}
