/*
 * Runs the main screen: a navigation drawer whose items set the static selectedItem and
 * currentTag. refreshContent then swaps the matching fragment into R.id.frame through a posted
 * handler runnable. onCreate builds the toolbar and drawer and shows the home fragment on a fresh
 * start. It also creates the storage directories, copies the bundled databases from assets before
 * opening them, and registers for back stack changes. Other screens push fragments with
 * navigateTo, which adds them to the back stack. onBackPressed unwinds step by step, and the
 * toolbar icon switches between drawer toggle and up arrow to match.
 */
package com.norvotia.learnenglish.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvotia.learnenglish.AppRater;
import com.norvotia.learnenglish.R;
import com.norvotia.learnenglish.conversation.BbcListFragment;
import com.norvotia.learnenglish.conversation.ConversationsFragment;
import com.norvotia.learnenglish.conversation.HomeFragment;
import com.norvotia.learnenglish.conversation.NewsListFragment;
import com.norvotia.learnenglish.conversation.ShortLessonLookupFragment2;
import com.norvotia.learnenglish.conversation.TopicsFragment;
import com.norvotia.learnenglish.database.AppUtils;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, FragmentManager.OnBackStackChangedListener {

	private DrawerLayout drawerLayout;
	private NavigationView navigationView;
	private Toolbar toolbar;
	private View headerView;
	private ImageView headerImage;
	private String[] navTitles;
	private ActionBarDrawerToggle drawerToggle;
	/**
	 * Static, so the current screen survives activity recreation within the process.
	 * refreshContent and navigateTo both use it as the fragment tag.
	 */
	public static String currentTag = "home";
	/**
	 * Index into the drawer menu and navTitles. 0 is home, and 1 to 5 are the other top-level
	 * screens built by createFragment.
	 */
	public static int selectedItem;
    private Handler handler;


    /**
     * While set, pressing back on a non-home top-level screen with an empty back stack returns to
     * home instead of leaving.
     */
    private boolean returnHomeOnBack = true;
    /**
     * True for two seconds after the first back press on home. A second press inside that window
     * exits.
     */
    boolean backPressedOnce = false;

    int downloadTimeout = 20000;
    private ProgressDialog progressDialog;
    private AsyncTask<String, String, String> downloadTask;

    /**
     * Copies an asset byte for byte to an absolute path, with a .part marker file beside it for
     * the whole copy. On an IOException the destination is deleted and the exception rethrown. The
     * marker stays in place, so prepareStorage retries the copy on the next start.
     */
    private void copyAsset(Context ctx, String sourceFile, String destinationFile) throws IOException {
        // Stays until the copy is whole, so that a later start copies again over whatever a
        // database helper created in its place.
        File unfinished = new File(destinationFile + ".part");
        unfinished.createNewFile();
        try (InputStream in = ctx.getAssets().open(sourceFile);
             OutputStream out = new FileOutputStream(destinationFile)) {
            copyStream(in, out);
            out.flush();
        } catch (IOException e) {
            // A part-written copy would pass the exists check on every later start.
            new File(destinationFile).delete();
            throw e;
        }
        // Reached only after the try-with-resources has closed both streams without error.
        unfinished.delete();
    }


    /**
     * Loops until read returns -1 at the end of the stream, writing only the bytes each read
     * filled. The 5 KB buffer keeps memory use fixed whatever the asset size.
     */
    private void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[5 * 1024];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Initializing Toolbar and setting it as the actionbar
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
        handler = new Handler();

		drawerLayout = findViewById(R.id.drawer_layout);

		//Initializing NavigationView
		navigationView = findViewById(R.id.nav_view);

		// Header view and its background image
		headerView = navigationView.getHeaderView(0);
		headerImage = headerView.findViewById(R.id.img_header_bg);

		// Action bar titles of the menu items
		navTitles = getResources().getStringArray(R.array.nav_item_activity_titles);
		
		// setupNavigation must run before refreshContent, because showBackNavigation and
		// showDrawerNavigation use the drawerToggle it creates.
		setHeaderImage();
		setupNavigation();
		
		// Runs only on a fresh start. After recreation, the fragment manager restores the shown
		// fragments and the static fields keep their values.
		if (savedInstanceState == null) {
			selectedItem = 0;
			currentTag = "home";
			refreshContent();
		}
        // Runs before the databases are opened below, so the bundled copies exist first. The
        // fragment posted by refreshContent is committed only after onCreate returns, which is
        // after this work.
        prepareStorage();

		getSupportFragmentManager().addOnBackStackChangedListener(this);
		// Handle back navigation
		updateNavigationMode();

        // Opened after prepareStorage has copied news3.db. Its tables are then created and
        // updated, in that order.
        AppUtils.openNews3Db(this);
        AppUtils.news3Db.createTables();
        AppUtils.news3Db.updateTables();
        // Cancelling the dialog, for example with back, cancels the download task with
        // interruption if one is set.
        progressDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        progressDialog.setCancelable(true);
        progressDialog.setMessage("Downloading new lessons... This may take some minutes to finish.");
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if(downloadTask != null) downloadTask.cancel(true);
            }
        });
        // Counts this launch and may start the in-app review flow.
        AppRater.appLaunched(this);
    }
	
	//Setting header image
	private void setHeaderImage() {
		headerImage.setImageResource(R.drawable.navheader);
	}

	/**
	 * Syncs the drawer check mark and title with selectedItem, then rebuilds the content for
	 * currentTag.
	 */
	private void refreshContent() {

        checkNavItem();
        updateTitle();

        // If the fragment for currentTag is already present, only the drawer closes, so
        // reselecting an item does not rebuild it. AppUtils.forceRefresh overrides this and forces a
        // rebuild; createFragment case 2 and navigateTo set that flag.
        if(getSupportFragmentManager().findFragmentByTag(currentTag) != null && !AppUtils.forceRefresh)
        {
            drawerLayout.closeDrawers();
            return;
        }

        // Cleared so that only this rebuild is forced. For example, with item 2 shown, picking it
        // again finds its tag present but the flag set again by createFragment, so it rebuilds
        // every time. Picking item 1 twice only closes the drawer.
        AppUtils.forceRefresh = false;
        // Pops every back stack entry pushed by navigateTo, so the new top-level screen starts
        // with an empty stack and back follows onBackPressed's top-level rules.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        Runnable mPendingRunnable = new Runnable() {
            @Override
            public void run() {
                // update the main content by replacing fragments
                Fragment f = createFragment();
                FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                        .beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                fragmentTransaction.replace(R.id.frame, f, currentTag);
                fragmentTransaction.commit();
            }
        };

        // The transaction runs later on the handler.
        handler.post(mPendingRunnable);

		
		//Closing drawer on item click
		drawerLayout.closeDrawers();

		// Home keeps the drawer icon; any other top-level item shows an up arrow that acts as
		// back.
		invalidateOptionsMenu();
		if(selectedItem != 0)
		{
            showBackNavigation();
		}
		else
		{
        	showDrawerNavigation();
        }		
		
	}

	private void showBackNavigation()
	{
		// The up arrow replaces the drawer indicator. Toolbar clicks are routed to onBackPressed
		// so they follow the same unwinding as the back key.
		drawerToggle.setDrawerIndicatorEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				onBackPressed();
				
			}
		});
	}
	
	private void showDrawerNavigation()
	{
		// syncState redraws the drawer icon for the drawer's current state after the indicator is
		// re-enabled.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		drawerToggle.setDrawerIndicatorEnabled(true);			
		drawerToggle.syncState();
		toolbar.setNavigationOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				drawerLayout.openDrawer(GravityCompat.START);
			}
		});
	}

    /**
     * Creates the external-files directories used for content. It then copies missing or
     * unfinished bundled databases from assets into internal storage and opens the main one. Each
     * directory is created, with any missing parents, only if it does not exist yet.
     */
    private void prepareStorage(){

        // Inclusive bound, so five directories: videoPrefix followed by 0 to 4.
        for(int i = 0; i <= 4; i++)
        {
            File videoDir = new File(this.getExternalFilesDir(null), AppUtils.videoPrefix + i);
            if (!videoDir.exists()) {
                videoDir.mkdirs();
            }
        }


        File directory = new File(this.getExternalFilesDir(null).getPath() + "/" + AppUtils.prefsName);

        if (!directory.exists()) {
            directory.mkdirs();
        }

        File evoaDir = new File(this.getExternalFilesDir(null),AppUtils.evoaKey);
        if (!evoaDir.exists()) {
            evoaDir.mkdirs();
        }

        File focusDir = new File(this.getExternalFilesDir(null),AppUtils.focusKey);
        if (!focusDir.exists()) {
            focusDir.mkdirs();
        }

        File recording1Dir = new File(this.getExternalFilesDir(null),AppUtils.recording1Key);
        if (!recording1Dir.exists()) {
            recording1Dir.mkdirs();
        }


        File recording2Dir = new File(this.getExternalFilesDir(null),AppUtils.recording2Key);
        if (!recording2Dir.exists()) {
            recording2Dir.mkdirs();
        }

        File news1Dir = new File(this.getExternalFilesDir(null),AppUtils.news1Key);
        if (!news1Dir.exists()) {
            news1Dir.mkdirs();
        }

        File news2Dir = new File(this.getExternalFilesDir(null),AppUtils.news2Key);
        if (!news2Dir.exists()) {
            news2Dir.mkdirs();
        }

        File recordingNews1Dir = new File(this.getExternalFilesDir(null),AppUtils.recordingNews1Key);
        if (!recordingNews1Dir.exists()) {
            recordingNews1Dir.mkdirs();
        }

        File recordingNews2Dir = new File(this.getExternalFilesDir(null),AppUtils.recordingNews2Key);
        if (!recordingNews2Dir.exists()) {
            recordingNews2Dir.mkdirs();
        }

        File bbcRecordingDir = new File(this.getExternalFilesDir(null),AppUtils.bbcRecordingPrefix);
        if (!bbcRecordingDir.exists()) {
            bbcRecordingDir.mkdirs();
        }

        File bbcChannelDir = new File(this.getExternalFilesDir(null),AppUtils.bbcChannel);
        if (!bbcChannelDir.exists()) {
            bbcChannelDir.mkdirs();
        }


        File phrasalVerbsDir = new File(this.getExternalFilesDir(null),AppUtils.phrasalVerbsKey);
        if (!phrasalVerbsDir.exists()) {
            phrasalVerbsDir.mkdirs();
        }

        //region Database

        // Copy the bundled databases from the assets on first run.
        Context context = getApplicationContext();

        // Each database is copied only when missing or left unfinished by an earlier start, so a
        // whole copy is never overwritten. A failed copy is only logged, and startup continues.
        String dbFile = context.getFilesDir().getPath()+ File.separator + "learnenglish2.db";
        File f = new File(dbFile);
        if(!f.exists() || new File(dbFile + ".part").exists())
        {
            try {
                copyAsset(context, "database/" + "learnenglish2.db", dbFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }



        String newsDbFile = context.getFilesDir().getPath()+ File.separator + "news3.db";
        f = new File(newsDbFile);
        if(!f.exists() || new File(newsDbFile + ".part").exists())
        {
            try {
                copyAsset(context, "database/" + "news3.db", newsDbFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String wordsDbFile = context.getFilesDir().getPath()+ File.separator + "words2.db";
        f = new File(wordsDbFile);
        if(!f.exists() || new File(wordsDbFile + ".part").exists())
        {
            try {
                copyAsset(context, "database/" + "words2.db", wordsDbFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String idiomsDbFile = context.getFilesDir().getPath()+ File.separator + "idioms.db";
            f = new File(idiomsDbFile);
            if(!f.exists() || new File(idiomsDbFile + ".part").exists())
            {
                try {
                    copyAsset(context, "database/" + "idioms.db", idiomsDbFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


        // upgrade43.txt is copied only while AppUtils.sentenceIndex is 0 and the file is absent. A
        // failed copy is only logged.
        if(AppUtils.sentenceIndex == 0){

            String updateFile = context.getFilesDir().getPath()+ File.separator + "upgrade43.txt";
            f = new File(updateFile);
            if (!f.exists()) {
                try {
                    copyAsset(context, "database/" + "upgrade43.txt", updateFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Opened only after its file has been copied above.
        AppUtils.openLearnEnglishDb(this);

        //endregion

    }


    /**
     * Builds the top-level fragment for selectedItem. Values outside 0 to 5 fall back to home.
     * Each fragment gets its own new Bundle, with the keys exactly as written, for example
     * lowercase level for item 2 and capitalized Level for item 4.
     */
    private Fragment createFragment(){

        Fragment result = null;
        switch (selectedItem) {
            case 0:
                result = new HomeFragment();
                break;

            case 1:
                result = new BbcListFragment();
                break;


            case 2:
                // Setting forceRefresh makes the next refreshContent rebuild even if this tag is
                // already shown.
                AppUtils.forceRefresh = true;
                Bundle args = new Bundle();
                args.putInt("level", 2);

                NewsListFragment newsListFragment = new NewsListFragment();
                newsListFragment.setArguments(args);
                result = newsListFragment;
                break;

            case 3:
                result = new TopicsFragment();
                break;

            case 4:
                result = new ConversationsFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("Level", 0);
                result.setArguments(bundle);
                break;

            case 5:
                result = new ShortLessonLookupFragment2();
                bundle = new Bundle();
                bundle.putInt("LessonType", 99);
                bundle.putInt("Favorite", 1);
                bundle.putString("Category", "");
                result.setArguments(bundle);
                break;
            default:
                result = new HomeFragment();

        }

        return result;
    }

	/**
	 * Looks up the item by position, so the menu order must match the selectedItem numbering set
	 * in setupNavigation.
	 */
	private void checkNavItem() {
		MenuItem menuItem = navigationView.getMenu().getItem(selectedItem);
		menuItem.setChecked(true);
	}

	private void updateTitle() {
		// navTitles is indexed by the same selectedItem, so the string array needs an entry for
		// each position from 0 to 5.
		setActionBarTitle(this.navTitles[selectedItem]);
	}
	
	private void setupNavigation() {
		
		navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

			@Override
			public boolean onNavigationItemSelected(MenuItem menuItem) {
				// Each content item sets both the index and the fragment tag, then reaches
				// refreshContent below. The three link items start an external view intent and
				// return early, leaving the current screen and selection untouched.
				switch (menuItem.getItemId()) {

					case R.id.nav_home:
						selectedItem = 0;
						currentTag = "home";
						break;

					case R.id.nav_bbc:
						selectedItem = 1;
						currentTag = "bbc";
						break;

					case R.id.nav_voa:
						selectedItem = 2;
	                    currentTag = "voa";
	                    break;

					case R.id.nav_conversations:
						selectedItem = 3;
						currentTag = "conversations";
						break;

					case R.id.nav_listening:
						selectedItem = 4;
						currentTag = "listening";
						break;

					case R.id.nav_favorite:
						selectedItem = 5;
						currentTag = "favorite";
						break;


					case R.id.nav_more_apps:
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://search?q=pub:Example Apps"));
						startActivity(intent);
						return true;

					case R.id.nav_privacy_policy:
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://privacy.example/privacy.html"));
						startActivity(intent);
						return true;

					case R.id.nav_rate_us:
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.norvotia.learnenglish"));
						startActivity(i);

						return true;

						default:
	                    // An unknown item resets only selectedItem and leaves currentTag at its
	                    // previous value.
	                    selectedItem = 0;
						
					}
					
					//Checking if the item is in checked state or not, if not make it in checked state
					if(menuItem.isChecked()) menuItem.setChecked(false);
					else menuItem.setChecked(true);
					
					// Whatever the toggle above did, the item ends up checked.
					menuItem.setChecked(true);
					
					refreshContent();

					return true;
				}


		});
	
		 //Setup drawer toggle
		 drawerToggle = new ActionBarDrawerToggle(this,drawerLayout,toolbar,R.string.openDrawer, R.string.closeDrawer) {
		 
		 	//Called when a drawer has settled in a completely closed state
		    @Override
		    public void onDrawerClosed(View drawerView) {
		    	 super.onDrawerClosed(drawerView);
		    }

		    //Called when a drawer has settled in a completely open state
		    @Override
		    public void onDrawerOpened(View drawerView) {
		        super.onDrawerOpened(drawerView);
		    }
		};
	
		 //Setting the actionbarToggle to drawer layout
		 drawerLayout.addDrawerListener(drawerToggle);
		 
		 //Sync the toggle icon with the drawer state
		 drawerToggle.syncState();
	
	  }
	
	/**
	 * Pushes a fragment of the given class onto the back stack under tag, so back pops it and
	 * returns to the previous screen. forceRefresh is set so a later refreshContent rebuilds even
	 * if the tag matches the shown fragment.
	 */
	public void navigateTo(final Class clazz, final String tag, final Bundle args){
	
     Runnable mPendingRunnable = new Runnable() {
         @Override
		public void run() {
	        // update the main content by replacing fragments
	    	 try
	    	 {
	        	// Needs a public no-argument constructor. An exception here is swallowed before
	        	// any state changes, so the screen stays as it was.
	        	Fragment fragment = (Fragment) clazz.newInstance();
	        	AppUtils.forceRefresh = true;	        	
	        	currentTag = tag;
	        	if(args != null) fragment.setArguments(args);
	        	FragmentTransaction fragmentTransaction = getSupportFragmentManager()
		                .beginTransaction();
	        	fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
	        	fragmentTransaction.addToBackStack(tag);
		        fragmentTransaction.replace(R.id.frame, fragment, currentTag);
		        fragmentTransaction.commit();
	    	}
	    	catch (Exception ex)
	    	{ }		        
	    }
	};
	
	// The transaction runs later on the handler.
    handler.post(mPendingRunnable);
	
	}	 

	public void setActionBarTitle(String title){
		getSupportActionBar().setTitle(title);
	}

public void updateNavigationMode(){
	// Back stack entries from navigateTo, or any non-home top-level item, give the up arrow. Only
	// home with an empty stack shows the drawer icon.
	boolean hasActiveFrag = getSupportFragmentManager().getBackStackEntryCount() > 0 || (selectedItem > 0);

	if(hasActiveFrag) 
		showBackNavigation();
	else 
		showDrawerNavigation();
}

@Override
public void onBackStackChanged() {
	// Called after every push or pop, so the icon keeps up with navigateTo and back presses.
	updateNavigationMode();
}

/**
 * Unwinds one step per press. An open drawer closes first. Next, a non-home top-level screen with
 * no back stack goes home, for example from item 1 to 0. Then a non-empty stack or non-home item
 * uses the default back, which pops the stack. On home with an empty stack, the first press shows
 * a toast and a second press within 2000 ms exits.
 */
@Override
public void onBackPressed() {
	if (drawerLayout
			.isDrawerOpen(GravityCompat.START)) {
		drawerLayout.closeDrawers();
	} else {
		if (returnHomeOnBack
				&& getSupportFragmentManager()
				.getBackStackEntryCount() <= 0
				&& selectedItem != 0) {
			selectedItem = 0;
			currentTag = "home";
			refreshContent();
		} else {
            if (selectedItem != 0 || getSupportFragmentManager()
                    .getBackStackEntryCount() > 0)
                super.onBackPressed();
            else {

                if (backPressedOnce) {
                    super.onBackPressed();
                    return;
                }

                this.backPressedOnce = true;

                Toast.makeText(this, "Press BACK again to exit",
                        Toast.LENGTH_SHORT).show();

                // Clears the flag after 2 seconds, so exiting needs two presses close together.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        backPressedOnce = false;
                    }
                }, 2000);

            }
        }
	}
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
	// Returns true without adding any items, so the options menu has nothing in it.
	return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    return super.onOptionsItemSelected(item);
}


@Override
public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Only the first result is checked. The flag is set when permission is granted and is never
    // cleared here.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        AppUtils.permissionGranted = true;
    }
}
}
