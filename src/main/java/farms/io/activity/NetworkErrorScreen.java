/*
 * Shows an error layout with a retry button. On each tap it asks MainApplication whether the
 * internet is reachable. If it is not, it shows a toast hint; if it is, it sets the server-issue
 * flag on the application and closes itself.
 */
package farms.io.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import farms.io.MainApplication;
import farms.io.R;

public class NetworkErrorScreen extends AppCompatActivity implements View.OnClickListener {

    Button btnRetry;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.error_screen);
        btnRetry = findViewById(R.id.btnRetry);
        // The activity handles its own clicks and tells them apart by view id in onClick.
        btnRetry.setOnClickListener( this);

    }



    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnRetry:
                if(!((MainApplication)getApplication()).CheckInternetConnectivity())
                {

                    Toast.makeText(getApplicationContext(), "Please check your internet connection.", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    ((MainApplication)getApplicationContext()).setServerIssue(true);
                    finish();

                }
                break;
        }

    }
}
