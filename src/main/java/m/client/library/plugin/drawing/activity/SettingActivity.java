package m.client.library.plugin.drawing.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.SeekBar;

import com.milavo.uclass21.R;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.Parameters;

/**
 * The pen settings of the drawing screen: RED, GREEN, BLUE, TRANS (0-255) and LINE_WIDTH, given
 * as String extras and edited with sliders. OK hands them back as the back parameter with
 * RESULT_OK.
 */
public class SettingActivity extends Activity {
    private static final String[] KEYS = {"RED", "GREEN", "BLUE", "TRANS", "LINE_WIDTH"};
    private static final int[] SLIDERS = {R.id.red, R.id.green, R.id.blue, R.id.trans, R.id.line_width};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plugin_drawing_setting);
        for (int i = 0; i < KEYS.length; i++) {
            String value = getIntent().getStringExtra(KEYS[i]);
            if (value != null) {
                ((SeekBar) findViewById(SLIDERS[i])).setProgress(Integer.parseInt(value));
            }
        }
        findViewById(R.id.setting_ok).setOnClickListener(v -> {
            Parameters params = new Parameters();
            for (int i = 0; i < KEYS.length; i++) {
                params.putParam(KEYS[i], String.valueOf(((SeekBar) findViewById(SLIDERS[i])).getProgress()));
            }
            CommonLibHandler.getInstance().setBackParameter(params.getParamString());
            setResult(RESULT_OK);
            finish();
        });
    }
}
