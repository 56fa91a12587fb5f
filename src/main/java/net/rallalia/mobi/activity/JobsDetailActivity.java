/*
 * Builds a job detail screen from data stored earlier. It reads the selected job id and work-order
 * number from shared preferences, parses the stored job JSON with Gson and keeps the matching job
 * in the static jobModelDataList. The list is filled before the pager adapter is set, and
 * MyPagerAdapter then creates the details and tasks fragments. The toolbar shows the work-order
 * number, and a respond button appears only for a job whose status is "new".
 */
package net.rallalia.mobi.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import com.google.gson.Gson;

import java.util.ArrayList;

import net.renladex.lib.core.BaseActivity;
import net.rallalia.mobi.R;
import net.rallalia.mobi.customviews.PagerSlidingTabStrip;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.fragment.JobDetailFragment;
import net.rallalia.mobi.fragment.JobTasksFragment;
import net.rallalia.mobi.model.AvailableJobsModel;

/**
 * Shows the job chosen in a job list, in a details tab and a tasks tab. A new job can be answered
 * from here through JobAgreementActivity.
 */
public class JobsDetailActivity extends BaseActivity {

    /**
     * Replaced with a new list on every onCreate; being static, it can be reached without a
     * reference to this activity.
     */
    public static ArrayList<AvailableJobsModel.Datum> jobModelDataList;
    private String selectedJobDetailId;
    private String selectedJobWoId;
    private Transaction trans;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jobs_detail);
        trans = new Transaction(this);

        // The job lists store both values in this file just before starting this screen.
        SharedPreferences prefs = getSharedPreferences("MyPrefsFileJobs", MODE_PRIVATE);
        // When nothing is stored, the id falls back to "0" and the work-order number to an empty
        // string, so the title reads "Work Order #".
        selectedJobDetailId = prefs.getString("selectedJobId", "0");
        selectedJobWoId = prefs.getString("seleJobWoId", "");

        String jobDataDB = "";
        // Only the first stored string is used; a null or empty array leaves jobDataDB empty, and
        // parsing is skipped.
        String[] jobDataDBMS = trans.getJobsData();
        if (jobDataDBMS != null && jobDataDBMS.length > 0)
            jobDataDB = jobDataDBMS[0];

        // Holds at most the one stored job whose id matches; the tabs read element 0.
        jobModelDataList = new ArrayList<>();
        if (jobDataDB.length() > 0) {
            AvailableJobsModel availableModel = new Gson().fromJson(jobDataDB, AvailableJobsModel.class);
            for (int i = 0; i < availableModel.getData().size(); i++) {
                // Ids are compared ignoring case, and the loop stops at the first match, so with
                // duplicate ids only the earliest entry is kept.
                if (availableModel.getData().get(i).getId().equalsIgnoreCase(selectedJobDetailId)) {
                    jobModelDataList.add(availableModel.getData().get(i));
                    break;
                }
            }
        }

        // Runs after the preferences are read, because the title uses selectedJobWoId.
        setupToolbarView();

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setIndicatorColor(Color.parseColor("#89CA8C"));
        tabs.setDividerColor(Color.TRANSPARENT);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
        // Converts 4 dp to pixels for the current screen density; for example, density 2.0 gives 8
        // px.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        // With expand on, the two tabs share the strip's width equally.
        tabs.setShouldExpand(true);
        tabs.setViewPager(pager);

        // Only a job still waiting for an answer can be accepted, bid on or refused.
        Button respondButton = (Button) findViewById(R.id.button_job_respond);
        if (jobModelDataList.get(0).getStatus().equalsIgnoreCase("new")) {
            respondButton.setVisibility(View.VISIBLE);
            respondButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // JobAgreementActivity reads the same preferences and closes itself once the
                    // answer is sent, so the user lands back on the refreshed job list.
                    startActivity(new Intent(JobsDetailActivity.this, JobAgreementActivity.class));
                    finish();
                }
            });
        } else {
            respondButton.setVisibility(View.GONE);
        }
    }

    private void setupToolbarView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setTitle("Work Order #" + selectedJobWoId);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow only closes this screen, which returns to whichever screen
                // started it.
                finish();
            }
        });
    }

    /**
     * Two fixed pages. FragmentPagerAdapter calls getItem only when a page's fragment is not
     * already held by the FragmentManager.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {
        private final String[] TITLES = {"DETAILS", "TASKS"};

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is DETAILS and any other position is TASKS; the position is passed to
            // each fragment's newInstance.
            if (position == 0)
                return JobDetailFragment.newInstance(position);
            return JobTasksFragment.newInstance(position);
        }
    }
}
