package co.ixtara.reader;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import co.ixtara.reader.api.NotesAndMarks;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import ui.adapters.NotesTabsAdapter;

/**
 * The notes and contents screen. A tap on a row closes it with the book offset (and, for a
 * chapter, its index) to open the reader at.
 */
public class TabsActivity extends AppCompatActivity {
    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);
        Intent intent = getIntent();
        List<NotesAndMarks> notes = (List<NotesAndMarks>) intent.getSerializableExtra("notes");
        ViewPager pager = findViewById(R.id.view_pager);
        pager.setAdapter(new NotesTabsAdapter(getSupportFragmentManager(), this, intent.getStringExtra("path"),
                intent.getBooleanExtra("needsConversion", false), notes == null ? new ArrayList<>() : notes));
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(pager);
    }

    public void openAt(int offset, int chapter) {
        setResult(RESULT_OK, new Intent().putExtra("offset", offset).putExtra("chapter", chapter));
        finish();
    }
}
