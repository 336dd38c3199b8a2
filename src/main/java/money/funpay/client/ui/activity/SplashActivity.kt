/*
 * Shows a splash layout for 1.5 seconds, then opens exactly one next screen and closes itself. The
 * next screen is MainActivity for an authorized user, and otherwise LogInActivity or
 * OnboardingActivity depending on isFirstLaunch().
 */
package money.funpay.client.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import money.funpay.client.FunPayApp
import money.funpay.client.R

class SplashActivity : BaseActivity() {
    /**
     * Bound to the looper of the thread creating the activity, the main thread, so the delayed
     * routing runs on the UI thread; onDestroy clears it.
     */
    private val handler = Handler()

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_splash)

        /*
            После задержки: авторизованный пользователь попадает на главный экран,
            иначе на экран входа или на Welcome-экран (пролистываемые изображения)
        */
        handler.postDelayed(
            {
                if (FunPayApp.instance.isAuthorized()) {
                    startActivity(
                        Intent(
                            this,
                            MainActivity::class.java
                        )
                    )
                } else {
                    // A true result leads to login and a false one to onboarding;
                    // OnboardingActivity calls markFirstLaunch() just before it opens login.
                    if (FunPayApp.instance.isFirstLaunch()) {
                        startActivity(
                            Intent(
                                this,
                                LogInActivity::class.java
                            )
                        )
                    } else {
                        startActivity(
                            Intent(
                                this,
                                OnboardingActivity::class.java
                            )
                            )
                    }
                }
                // Finishing after starting the next screen keeps the splash out of the back stack,
                // so Back never returns to it.
                finish()
            },
            1500
        ) // 1.5s
    }

    override fun onDestroy() {
        // Left before the delay ended: the next screen is not opened
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
