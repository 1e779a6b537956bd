package m.client.library.plugin.viewer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;

/**
 * STAND-IN for the PDF viewer (a document renderer): it opens the file it is given and shows its
 * name and size.
 */
public class MuPDFActivity extends Activity {
    public static final String EXTRA_PDFFILENAME = "m.client.library.plugin.viewer.PDF_FILE_NAME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File file = new File(String.valueOf(getIntent().getStringExtra(EXTRA_PDFFILENAME)));
        TextView text = new TextView(this);
        text.setText(file.exists() ? file.getName() + " (" + file.length() + " bytes)" : file.getName() + ": not found");
        setContentView(text);
    }
}
