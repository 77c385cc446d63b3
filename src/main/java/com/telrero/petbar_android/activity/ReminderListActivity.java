/*
 * Lists reminders in a RecyclerView, with one button opening ReminderEditActivity and another
 * closing the screen. onCreate sets up the adapter once. Every onResume clears it, shows the
 * progress bar and passes the adapter, progress bar and empty-state text to loadReminders. The
 * list is therefore reloaded each time the screen comes back, including on return from the editor.
 */
package com.telrero.petbar_android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.LayoutHelper;
import com.telrero.petbar_android.R;
import com.telrero.petbar_android.adapters.ReminderAdapter;

public class ReminderListActivity extends AppCompatActivity {

	private ApiHandler accountRepository;
	private ReminderAdapter adapter;
	private ProgressBar loadingIndicator;
	private TextView emptyMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reminder_list);

		accountRepository = new ApiHandler(this);

		TextView title = (TextView) findViewById(R.id.txtTitle);
		Button btnNext = (Button) findViewById(R.id.btnNext);
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		loadingIndicator = (ProgressBar) findViewById(R.id.progress_loading_reminders);
		emptyMessage = (TextView) findViewById(R.id.txt_no_reminders);

		title.setText(R.string.btn_pet_reminders);
		btnNext.setOnClickListener((v) -> {
			startActivity(ReminderEditActivity.createIntent(this));
		});
		btnCancel.setOnClickListener((v) -> {
			finish();
		});

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		adapter = new ReminderAdapter(accountRepository, recyclerView);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setVisibility(View.VISIBLE);

		// Posted so both buttons are laid out before their touch areas are widened.
		btnNext.post(() -> LayoutHelper.expandTouchAreas(new View[]{btnNext, btnCancel}));
	}

	@Override
	public void onResume() {
		super.onResume();

		// The empty message is hidden during the load; loadReminders receives both views to update
		// them when it finishes.
		this.loadingIndicator.setVisibility(View.VISIBLE);
		this.emptyMessage.setVisibility(View.GONE);
		adapter.clearItems();

		accountRepository.loadReminders(adapter, loadingIndicator, emptyMessage);
	}

}
