/*
 * Shows the course list layout over the application-wide background drawable held by
 * EduApplication.
 */
package tv.galsania.edu.art.activity;

import android.os.Bundle;
import android.view.View;

import app.activity.TrackedFragmentActivity;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.app.EduApplication;

public class CourseListActivity extends TrackedFragmentActivity {

    public View backgroundView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_course_list);

        backgroundView = findViewById(R.id.bg);
        // This is the same shared background the course detail screen applies.
        backgroundView.setBackgroundDrawable(((EduApplication) getApplicationContext()).getBackground());
    }
}
