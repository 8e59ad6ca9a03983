package ye.Edit;

import android.app.Activity;

public class EditActivity extends Activity {
}
