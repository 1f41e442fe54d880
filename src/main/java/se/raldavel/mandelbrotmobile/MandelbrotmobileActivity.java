/*
 * Hosts the Mandelbrot view and keeps its zoom and centre across pauses. onPause stores mag, x and
 * y as one space-separated string in private preferences, and onResume parses it back into the
 * view; onDestroy stops the view's threads. The options menu resets, zooms out, opens settings or
 * shows the creator string.
 */
package se.raldavel.mandelbrotmobile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

public class MandelbrotmobileActivity extends Activity
{
	public static final String M_PREFS_NAME = "MANDELBROT_FILE";
	public static final String M_DATA = "MANDELBROT_DATA";
	
	MandelbrotView mandelbrot;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mandelbrot = new MandelbrotView(this);
		setContentView(mandelbrot);
	}

	public void retrieveState()
	{
		SharedPreferences retrieve = getSharedPreferences(M_PREFS_NAME, 0);
		// Only a string of exactly three fields is applied; e.g. "0.5 -0.75 0.1" sets mag 0.5 and
		// centre (-0.75, 0.1). An empty string splits to one field and is ignored.
		String data = retrieve.getString(M_DATA, "");
		if (data != null)
		{
			String[] fields = data.split(" ");
			if (fields.length == 3)
			{
				Log.i("",fields.length + " " + fields[0] + " " + fields[1] + " " + fields[2]);
				
				if (fields.length == 3)
				{
					// Mag is set before the centre so setPos derives the bounds from it; a
					// non-numeric field throws NumberFormatException.
					mandelbrot.setMag(Double.parseDouble(fields[0]));
					mandelbrot.setPos(Double.parseDouble(fields[1]), Double.parseDouble(fields[2]));
				}
				else
				{
					mandelbrot.reset();
				}
				mandelbrot.redraw = true;
			}
		}
	}

	public void storeState()
	{
		SharedPreferences settings = getSharedPreferences(M_PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		// The fields are written in the order retrieveState reads them.
		String data = mandelbrot.getMag() + " " + mandelbrot.getPosX() + " " + mandelbrot.getPosY();
		editor.putString(M_DATA, data);
		// commit writes the preferences synchronously before onPause returns.
		editor.commit();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		storeState();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		retrieveState();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mandelbrot.stopThreads();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.options, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    // Handle item selection
	    switch (item.getItemId())
	    {
	        case R.id.reset:
	            mandelbrot.reset();
	            break;
	        case R.id.zoomout:
	        	mandelbrot.zoomout();
	            break;
	        case R.id.settings:
	        	startActivity(new Intent(this, SettingsActivity.class));
	            break;
	        case R.id.about:
	    		Toast.makeText(this, getString(R.string.creator), Toast.LENGTH_LONG).show();
	        	break;
	        default:
	            break;
	    }
	    return super.onOptionsItemSelected(item);
	}

}
