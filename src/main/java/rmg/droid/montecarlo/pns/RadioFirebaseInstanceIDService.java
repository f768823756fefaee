/*
 * On each token refresh, lazily creates a CompetitionViewModel from the service's application,
 * keeps it in pushManager for later refreshes, and asks it to refresh the token.
 */
package rmg.droid.montecarlo.pns;

import com.google.firebase.iid.FirebaseInstanceIdService;

import viewmodel.CompetitionViewModel;

public class RadioFirebaseInstanceIDService extends FirebaseInstanceIdService {

    CompetitionViewModel pushManager;

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        if (pushManager == null) {
            pushManager = new CompetitionViewModel(this.getApplication());
        }

        pushManager.refreshToken();
    }
}
