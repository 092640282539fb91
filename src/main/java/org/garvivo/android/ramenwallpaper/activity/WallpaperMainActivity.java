/*
 * The main screen of the wallpaper app. It shows the saved wallpaper with a colour filter, and
 * hosts the menu for changing wallpaper, the star-based gacha with a rewarded-video refill, task
 * kill, info and filter choice. onCreate builds the views before the ads, and onResume calls
 * refreshState to reload the image, add stars for elapsed time, set badges and the gacha button,
 * and show any pending reward dialog. State is shared through PreferenceStore: filter type,
 * brightness, star count and several timestamps. The gacha ImageView's tag records which drawable
 * it shows, and the click handler branches on that tag.
 */
package org.garvivo.android.ramenwallpaper.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.ArrayList;
import java.util.List;

import org.garvivo.android.ramenwallpaper.DialogIcons;
import org.garvivo.android.ramenwallpaper.NotificationHelper;
import org.garvivo.android.ramenwallpaper.PreferenceStore;
import org.garvivo.android.ramenwallpaper.R;
import org.garvivo.android.ramenwallpaper.UpgradeDialogHelper;
import org.garvivo.android.ramenwallpaper.WallpaperSelector;
import org.garvivo.android.ramenwallpaper.ads.NotificationAdManager;
import org.garvivo.android.ramenwallpaper.ads.NormalAdManager;
import org.garvivo.android.ramenwallpaper.ads.RectangleAdManager;
import org.garvivo.android.ramenwallpaper.ads.InterstitialBanner;
import org.garvivo.android.ramenwallpaper.ads.RewardedVideoAdManager;
import org.garvivo.android.ramenwallpaper.util.GarvivoDialog;
import org.garvivo.android.ramenwallpaper.util.Analytics;
import org.garvivo.android.ramenwallpaper.util.SoundPlayer;
import org.garvivo.android.ramenwallpaper.util.ProcessKiller;
import org.garvivo.android.ramenwallpaper.util.AppUtils;
import org.garvivo.android.ramenwallpaper.util.MainThread;
import org.garvivo.android.ramenwallpaper.util.ReviewPrompt;

public class WallpaperMainActivity extends BaseActivity {

    /**
     * Preview of the saved wallpaper. It is emptied in onPause and onDestroy, and refilled by
     * updateMainImage from onResume.
     */
    private ImageView wallpaperImage;
    /**
     * -1 means a kill was recorded within the last ten minutes, so none ran this time. Otherwise
     * it holds the count from ProcessKiller, or 0 until that returns. It is written in the
     * MainThread.Conditional callback and read when the spinner animation ends; volatile makes
     * each write visible to any thread.
     */
    private volatile int killedCount = 0;
    /**
     * Time of the previous single tap on the preview, or 0 after a double tap so that a third
     * quick tap starts a new pair.
     */
    private long lastTapTime = 0;
    /**
     * Created in initAds and used by the task kill dialog to show its result.
     */
    private RectangleAdManager rectangleAdManager = null;

    @Override
    public void onCreate(Bundle bundle) {
        // Set before super.onCreate and before initViews calls setContentView, so the theme is in
        // place when the layout is inflated.
        this.setTheme(android.R.style.Theme_NoTitleBar);
        super.onCreate(bundle);
        // initViews must run first: initAds looks up ImageAd and TextAd in the content view that
        // initViews sets.
        initViews();
        initAds();

        Intent intent = getIntent();
        // Handles the launch intent here; later intents arrive through onNewIntent.
        handleIntent(intent);
        ReviewPrompt.trackLaunch(this);

        //音量キーでアプリ内管理
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onDestroy() {
        clearMainImage();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the drawable while the screen is hidden; onResume loads it again through
        // refreshState.
        clearMainImage();
    }

    @Override
    protected void onResume() {
        super.onResume();

        refreshState();
        NotificationHelper.cancelLocalPushNotification(getApplicationContext());
    }

    @SuppressLint("InflateParams")
    private void showTaskKillDialog() {
        // Compares the clock with the kill before the most recent one. Example: if that stored
        // time is 4 minutes old, 240,000 ms is not above 600,000 ms, so no kill runs and
        // killedCount becomes -1. Math.abs also counts a stored time in the future as elapsed.
        long lastLastTaskKillTime = PreferenceStore.getInstance().getLastLastTaskKilledTime();
        //10分以内にkillしてなかったら
        if (Math.abs(System.currentTimeMillis() - lastLastTaskKillTime) > 10 * 60 * 1000) {
            killedCount = 0;
            // The kill is done inside isReady, and onReady has no body.
            MainThread.runWhenReady(new MainThread.Conditional() {

                @Override
                public boolean isReady() {
                    //タスクキル
                    final List<String> EXCEPT_PACKAGE = new ArrayList<String>();
                    // The only exclusion is this app's own package, so its own process is not in
                    // the kill list.
                    EXCEPT_PACKAGE.add(getApplicationContext().getPackageName());

                    killedCount = ProcessKiller.killBackgroundProcesses(getApplicationContext(), EXCEPT_PACKAGE);
                    return false;
                }

                @Override
                public void onReady() {
                }
            });
        } else {
            //すでにkillされた
            killedCount = -1;
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        // The layout is inflated with no parent because GarvivoDialog takes it as content, which
        // is why the InflateParams lint is suppressed.
        View view = inflater.inflate(R.layout.dialog_taskkill, null);

        final GarvivoDialog dialog = new GarvivoDialog(this);
        dialog.replaceContent(view);
        // Not cancelable, so the dialog stays up until the animation end listener cancels it.
        dialog.setCancelable(false);

        //回転処理
        View spiner = view.findViewById(R.id.ViewSpiner);
        ((View) spiner.getParent()).measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int width = spiner.getMeasuredWidth();
        int height = spiner.getMeasuredHeight();

        // 360 * 13 = 4680 degrees, which is 13 turns around the spinner's centre. For example, a
        // 96 x 96 view pivots at (48, 48). With the 200 ms start offset and 3300 ms duration, the
        // spin ends about 3.5 s after it starts.
        RotateAnimation anim = new RotateAnimation(0, 360 * 13, width / 2, height / 2);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setRepeatCount(0);
        anim.setDuration(3300);
        anim.setStartOffset(200);

        final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                dialog.cancel();
                if (PreferenceStore.getInstance().isSoundEnable()) {
                    SoundPlayer.getInstance().playBgm();
                }
                // Picks a random icon index within DialogIcons.ICONS to show with the result
                // message.
                int index = AppUtils.randomIndex(DialogIcons.ICONS.length, -1);
                int idResource = DialogIcons.ICONS[index];
                String message = "";
                // The message depends on killedCount. -1 gives the already-killed text. On API 22
                // or higher, or with a count of 0, the general end text is used. Otherwise the
                // count is formatted into the text, and only in this branch are the kill times
                // saved.
                if (killedCount == -1) {
                    message = getString(R.string.aleady_task_killed);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 || killedCount == 0) {
                    message = getString(R.string.task_kill_end_for_m);
                } else {
                    message = String.format(getString(R.string.task_kill_end), killedCount);

                    long newTime = System.currentTimeMillis();
                    long lastTime = PreferenceStore.getInstance().getLastTaskKilledTime();
                    //1つまえのkill 時刻＝これから保存する値
                    PreferenceStore.getInstance().setLastLastTaskKilledTime(lastTime);
                    //今のkill 時刻
                    PreferenceStore.getInstance().setLastTaskKilledTime(newTime);
                }
                // rectangleAdManager is created in initAds during onCreate, so it is non-null by
                // the time any dialog can finish.
                rectangleAdManager.showDialog(WallpaperMainActivity.this, message, idResource);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        };
        // The listener is attached before startAnimation, so the end callback is in place for this
        // run.
        anim.setAnimationListener(animationListener);

        spiner.clearAnimation();
        spiner.startAnimation(anim);
        dialog.show();
    }

    @SuppressLint("InflateParams")
    private void showFilterDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_filter, null);

        final GarvivoDialog dialog = new GarvivoDialog(this);
        dialog.replaceContent(view);

        view.findViewById(R.id.LayoutNormal).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Normal mode. applyColorFilter runs first with the old brightness.
                        // Brightness is then reset to 100, and restoreFilterState moves the seek
                        // bar to 100. If the progress changes, the seek listener saves it and
                        // applies the filter again, so the preview ends with no offset.
                        feedback();

                        PreferenceStore.getInstance().setFilterType(0);
                        updatePaintLabel();
                        applyColorFilter();
                        PreferenceStore.getInstance().setBrightness(100);
                        restoreFilterState();
                        dialog.cancel();
                    }
                });

        view.findViewById(R.id.LayoutSepia).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        feedback();

                        // Sepia, mono and nega each store their own type, 1 to 3. updatePaintLabel
                        // then hides the brightness seek bar, which only affects type 0.
                        PreferenceStore.getInstance().setFilterType(1);
                        updatePaintLabel();
                        applyColorFilter();
                        dialog.cancel();
                    }
                });
        view.findViewById(R.id.LayoutMono).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        feedback();

                        PreferenceStore.getInstance().setFilterType(2);
                        updatePaintLabel();
                        applyColorFilter();
                        dialog.cancel();
                    }
                });
        view.findViewById(R.id.LayoutNega).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        feedback();

                        PreferenceStore.getInstance().setFilterType(3);
                        updatePaintLabel();
                        applyColorFilter();
                        dialog.cancel();
                    }
                });
        dialog.show();
    }

    //リワードビデオ関係
    private boolean isRewardReady() {
        //星が0で、前回のリワードから3時間経過
        return (PreferenceStore.getInstance().getGameGachaStar() == 0 &&
                Math.abs(System.currentTimeMillis() - PreferenceStore.getInstance().getLastRewardVideoTime()) > (3 * 60) * (60 * 1000));
    }

    /**
     * While a video is eligible, the gacha button shows the disabled reward image during loading.
     * It switches to the reward image on load, or back to normal gacha on failure. The listener is
     * set before loadAd so that the load callbacks reach it.
     */
    private void loadRewardedAd() {
        if (isRewardReady()) {

            showRewardLoading();

            RewardedVideoAdManager.getInstance().setListener(new RewardedVideoAdListener() {
                @Override
                public void onRewarded(RewardItem rewardItem) {
                    // Raises the flag that showRewardGrantedDialog checks on the next
                    // refreshState. Setting four stars and stamping the time keeps isRewardReady
                    // false for the next 3 hours.
                    RewardedVideoAdManager.getInstance().setRewarded();
                    //データ保存
                    PreferenceStore.getInstance().setGameGachaStar(4);
                    PreferenceStore.getInstance().setLastRewardVideoTime(System.currentTimeMillis());
                }

                @Override
                public void onRewardedVideoAdLeftApplication() {

                }

                @Override
                public void onRewardedVideoAdClosed() {
                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int errorCode) {
                    //なにもせずUI戻す
                    showGachaNormal();
                }

                @Override
                public void onRewardedVideoAdLoaded() {
                    //リワードボタン表示
                    showRewardReady();
                }

                @Override
                public void onRewardedVideoAdOpened() {
                    //nop
                }

                @Override
                public void onRewardedVideoCompleted() {
                    //nop
                }

                @Override
                public void onRewardedVideoStarted() {
                    //nop
                }
            });
            RewardedVideoAdManager.getInstance().loadAd();
        } else {
            //なにもせずUI戻す
            showGachaNormal();
        }
    }

    /**
     * The drawable id is also stored as the tag because an ImageView has no getter for its
     * resource id. onGachaClicked reads that tag to decide what a tap does.
     */
    private void showGachaNormal() {
        ImageView gachaImageView = (ImageView)findViewById(R.id.ImageGacha);
        gachaImageView.setImageResource(R.drawable.btn_gachya);
        gachaImageView.setTag(R.drawable.btn_gachya);

        TextView textView = (TextView)findViewById(R.id.TextGacha);
        textView.setText(R.string.btn_gacha);
    }

    /**
     * The disabled reward image makes onGachaClicked ignore taps until the video has loaded.
     */
    private void showRewardLoading() {
        //画像変更
        ImageView gachaImageView = (ImageView)findViewById(R.id.ImageGacha);
        gachaImageView.setImageResource(R.drawable.btn_reward_disable);
        gachaImageView.setTag(R.drawable.btn_reward_disable);

        TextView textView = (TextView)findViewById(R.id.TextGacha);
        textView.setText(R.string.reward_loaded);
    }

    private void showRewardReady() {
        //画像変更
        ImageView gachaImageView = (ImageView)findViewById(R.id.ImageGacha);
        // Only the image changes; the text stays as set by showRewardLoading.
        gachaImageView.setImageResource(R.drawable.btn_reward);
        gachaImageView.setTag(R.drawable.btn_reward);
        //テキストそのまま
    }

    private void showRewardGrantedDialog() {
        // The flag is cleared before the dialog is built, so one reward shows the dialog only once
        // across resumes.
        if (RewardedVideoAdManager.getInstance().isRewarded()) {
            //いったんクリアする
            RewardedVideoAdManager.getInstance().clearRewarded();
            LayoutInflater inflater = LayoutInflater.from(this);
            final GarvivoDialog dialog = new GarvivoDialog(this);
            View view = inflater.inflate(R.layout.dialog_message_1button, null);
            dialog.replaceContent(view);
            //メッセージ
            TextView messageTextView = (TextView) view.findViewById(R.id.TextMessage);
            messageTextView.setText(R.string.reward_rewarded_meesage);
            //ボタン
            Button positiveButton = (Button) view.findViewById(R.id.ButtonPositive);
            positiveButton.setText(R.string.reward_dialog_close);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //close it.
                    dialog.cancel();
                }
            });
            dialog.show();
        }
    }

    /**
     * Shows one icon per star, up to four. Cases 0 to 3 set the first three icons, then fall out
     * of the switch to hide the fourth. Four or more shows all of them and returns before that
     * hide. Example: star 2 shows icons 1 and 2 and hides 3 and 4. A negative value returns
     * without changing any icon.
     */
    private void updateStars(int star) {
        ImageView imageView1 = (ImageView)findViewById(R.id.ImageStar1);
        ImageView imageView2 = (ImageView)findViewById(R.id.ImageStar2);
        ImageView imageView3 = (ImageView)findViewById(R.id.ImageStar3);
        ImageView imageView4 = (ImageView)findViewById(R.id.ImageStar4);

        switch(star) {
            case 0:
                imageView1.setVisibility(View.GONE);
                imageView2.setVisibility(View.GONE);
                imageView3.setVisibility(View.GONE);
                break;
            case 1:
                imageView1.setVisibility(View.VISIBLE);
                imageView2.setVisibility(View.GONE);
                imageView3.setVisibility(View.GONE);
                break;
            case 2:
                imageView1.setVisibility(View.VISIBLE);
                imageView2.setVisibility(View.VISIBLE);
                imageView3.setVisibility(View.GONE);
                break;
            case 3:
                imageView1.setVisibility(View.VISIBLE);
                imageView2.setVisibility(View.VISIBLE);
                imageView3.setVisibility(View.VISIBLE);
                break;
            default:
                if (star >= 4) {
                    imageView1.setVisibility(View.VISIBLE);
                    imageView2.setVisibility(View.VISIBLE);
                    imageView3.setVisibility(View.VISIBLE);
                    imageView4.setVisibility(View.VISIBLE);
                }
                return;
        }
        imageView4.setVisibility(View.GONE);
    }

    /**
     * Only two actions are checked. The upgrade action logs the click and opens the upgrade
     * dialog. The double-tap action and any other action do nothing, and a null intent is skipped.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("action_upgrade_notify".equals(action)) {
                Analytics.getInstance().logClick("from_launch", "upgrade_notification");
                UpgradeDialogHelper.showUpgradeDialog(this);
            }
            else if ("action_double_tap".equals(action)) {
                // ダブルタップからの起動では何もしない
            }
        }
    }

    private void clearMainImage() {
        wallpaperImage.setImageDrawable(null);
    }

    /**
     * All managers are given this activity except the rewarded-video manager, which gets the
     * application context.
     */
    private void initAds() {
        NormalAdManager advertisingManager = new NormalAdManager(this);
        advertisingManager.refresh();

        rectangleAdManager = new RectangleAdManager(this);
        rectangleAdManager.refresh();

        InterstitialBanner fullsizeBanner = new InterstitialBanner();
        // Puts the full-size banner into the ImageAd and TextAd views of the layout that initViews
        // set.
        fullsizeBanner.show(this, (ImageView) findViewById(R.id.ImageAd), (TextView) findViewById(R.id.TextAd));

        new NotificationAdManager().checkNotification(this);

        //ゲームのリワードビデオ
        RewardedVideoAdManager.getInstance().init(getApplicationContext());
    }

    private void initViews() {
        //contentView
        setContentView(R.layout.activity_main);

        // Must be assigned before setupMainImageClick and the later update methods, which all use
        // it.
        wallpaperImage = (ImageView) findViewById(R.id.ImageMain);
        setupMainImageClick();
        setupSetWallpaperButton();
        setupMenuButtons();
        setupInfoAndPaintButtons();

        // The filter seek bar is set up last, after the paint label reflects the saved filter
        // type.
        initFilterSeek();
    }

    private void initFilterSeek() {
        SeekBar seekBar = (SeekBar) findViewById(R.id.SeekFilter);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar Seek, int progress, boolean touch) {
                // Progress runs around 100, which means no change. Example: 130 shows "+30", 70
                // shows "-30", and 100 shows "±0". A negative value already carries its minus
                // sign.
                int filter = progress - 100;
                String filterStr = "";
                if (filter == 0) {
                    filterStr = "±" + filter;
                } else if (filter > 0) {
                    filterStr = "+" + filter;
                } else {
                    filterStr = "" + filter;
                }
                TextView filterTextView = (TextView) findViewById(R.id.TextFilter);
                filterTextView.setText(filterStr);
                // Every change, including one from setProgress in restoreFilterState, saves the
                // brightness and applies the filter again.
                PreferenceStore.getInstance().setBrightness(progress);
                applyColorFilter();
            }

            @Override
            public void onStartTrackingTouch(SeekBar Seek) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar Seek) {
            }
        });

        // Called after the listener is attached, so moving the bar to the saved brightness also
        // updates the label and the filter.
        restoreFilterState();
    }

    /**
     * Syncs the label and seek bar to the saved brightness, using the same sign formatting as the
     * seek listener.
     */
    private void restoreFilterState() {
        //Filter表示
        int brightness = PreferenceStore.getInstance().getBrightness();
        int filter = brightness - 100;
        String filterStr = "";
        if (filter == 0) {
            filterStr = "±" + filter;
        } else if (filter > 0) {
            filterStr = "+" + filter;
        } else {
            filterStr = "" + filter;
        }

        TextView filterTextView = (TextView) findViewById(R.id.TextFilter);
        filterTextView.setText(filterStr);
        SeekBar seekbar = (SeekBar) findViewById(R.id.SeekFilter);
        seekbar.setProgress(brightness);
    }

    /**
     * Two taps less than 200 ms apart open the wallpaper screen. Math.abs also accepts a pair when
     * the clock has moved back.
     */
    private void setupMainImageClick() {
        wallpaperImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long now = System.currentTimeMillis();
                if (Math.abs(now - lastTapTime) < 200) {
                    openWallpaperKisekae();
                    lastTapTime = 0;
                } else {
                    lastTapTime = now;
                }
            }
        });
    }

    private void setupSetWallpaperButton() {
        findViewById(R.id.ImageSetWallpaper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedback();
                setWallpaper();
            }
        });
    }

    private void updateMainImage() {
        //壁紙セットした画像
        int wp = PreferenceStore.getInstance().getWallpaper();
        // Uses the first entry of the row for the saved wallpaper index. The filter is applied
        // again because setting a new resource does not change the saved filter choice.
        wallpaperImage.setImageResource(WallpaperSelector.wallpaperResources[wp][0]);

        applyColorFilter();
    }

    /**
     * Builds a 4 x 5 row-major colour matrix. Each output channel is a weighted sum of R, G, B and
     * A plus the last column as an offset. An unknown filter type leaves the new ColorMatrix as
     * the identity, so the image shows unchanged.
     */
    private void applyColorFilter() {
        int filter = PreferenceStore.getInstance().getFilterType();

        float[]  colorMatrix = null;
        ColorMatrix cm = new ColorMatrix();
        if (filter == 0) {
            int brightness = PreferenceStore.getInstance().getBrightness();
            int offset = brightness - 100;
            // Adds the same offset to R, G and B. Example: brightness 130 adds 30 to each channel,
            // and 70 subtracts 30.
            colorMatrix = new float[]{
                    1, 0, 0, 0, offset,
                    0, 1, 0, 0, offset,
                    0, 0, 1, 0, offset,
                    0, 0, 0, 1, 0,
            };
            cm.set(colorMatrix);
        }
        //セピア
        else if (filter == 1) {
            // Scales red, green and blue to 90%, 70% and 40%, which warms the colours.
            colorMatrix = new float[]{
                    0.9f, 0, 0,    0, 0,
                    0,    0.7f, 0, 0, 0,
                    0,    0, 0.4f, 0, 0,
                    0,    0,    0, 1, 0,
            };
            cm.set(colorMatrix);
        }
        //白黒
        else if (filter == 2) {
            // Each channel gets the same weighted sum. Example: (100, 200, 50) gives about 29.9 +
            // 117.3 + 5.7 ≈ 153 for all three channels.
            colorMatrix = new float[]{
                    0.298912f, 0.586611f, 0.114478f, 0, 0,
                    0.298912f, 0.586611f, 0.114478f, 0, 0,
                    0.298912f, 0.586611f, 0.114478f, 0, 0,
                    0,         0,         0,         1, 0,
            };
            cm.set(colorMatrix);
        }
        //ネガ
        else if (filter == 3) {
            // Each colour channel becomes 255 minus itself, so 200 becomes 55; alpha is kept.
            colorMatrix = new float[]{
                    -1, 0,      0,      0, 255,
                    0,  -1,     0,      0, 255,
                    0,  0,      -1,     0, 255,
                    0,  0,      0,      1, 0,
            };
            cm.set(colorMatrix);
        }

        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);
        wallpaperImage.setColorFilter(cf);
    }

    private void setupMenuButtons() {
        // One listener instance serves all three menu items and switches on the view id.
        MainButtonListener mainButtonListener = new MainButtonListener();
        findViewById(R.id.LayoutWallpaperKisekae).setOnClickListener(mainButtonListener);
        findViewById(R.id.LayoutGacha).setOnClickListener(mainButtonListener);
        findViewById(R.id.LayoutTaskkill).setOnClickListener(mainButtonListener);

        //タスクキルボタンのバッジ
        if (Math.abs(System.currentTimeMillis() - PreferenceStore.getInstance().getLastTaskKillTime()) <  24 * 60 * 60 * 1000) {
            findViewById(R.id.ImageBadgeTaskkill).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ImageBadgeTaskkill).setVisibility(View.VISIBLE);
        }
    }

    private void setupInfoAndPaintButtons() {
        findViewById(R.id.LayoutInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedback();
                Intent intent = new Intent(getApplicationContext(), WallpaperInfoActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.LayoutPaint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedback();
                showFilterDialog();
            }
        });

        updatePaintLabel();
    }

    /**
     * Type 0 shows the "normal" text and the brightness seek layout. Types 1 to 3 show their name
     * and hide the layout. Any other value returns early and leaves both unchanged.
     */
    private void updatePaintLabel() {
        int filter = PreferenceStore.getInstance().getFilterType();
        int id = 0;

        TextView textView = (TextView)findViewById(R.id.TextPaint);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.LayoutSeek);

        if (filter == 0) {
            textView.setText(R.string.filter_normal);
            layout.setVisibility(View.VISIBLE);
            return;
        }
        else if (filter == 1) {
            id = R.string.filter_sepia;
        }
        else if (filter == 2) {
            id = R.string.filter_mono;
        }
        else if (filter == 3) {
            id = R.string.filter_nega;
        }
        else {
            return;
        }

        textView.setText(id);
        layout.setVisibility(View.GONE);
    }

    private class MainButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Every handled id gives feedback before acting; any other id is ignored.
            switch (view.getId()) {
                case R.id.LayoutWallpaperKisekae:
                    feedback();
                    onKisekaeClicked();
                    return;
                case R.id.LayoutGacha:
                    feedback();
                    onGachaClicked();
                    return;
                case R.id.LayoutTaskkill:
                    feedback();
                    onTaskKillClicked();
                    return;
            }
        }
    }


    private void onKisekaeClicked() {
        View imageView = findViewById(R.id.ImageBadgeWallpaperKisekae);
        // Clearing the badge is saved, so updateKisekaeBadge keeps it hidden on later resumes.
        if (imageView.getVisibility() == View.VISIBLE) {
            imageView.setVisibility(View.GONE);
            PreferenceStore.getInstance().setWallpaperBadge(false);
        }
        openWallpaperKisekae();
    }

    // for wallpaper change
    private void openWallpaperKisekae() {
        Intent intent = new Intent(getApplicationContext(), WallpaperKisekaeActivity.class);
        startActivity(intent);
    }

    private void onGachaClicked() {
        int resId = 0;
        // A missing tag counts as 0, which matches neither reward drawable, so the tap plays the
        // gacha.
        Object tag  = findViewById(R.id.ImageGacha).getTag();
        if (tag != null) {
            resId = (Integer)tag;
        }

        if (resId == R.drawable.btn_reward) {
            RewardedVideoAdManager.getInstance().show();
        } else if (resId == R.drawable.btn_reward_disable) {
            //なにもしない
        } else {
            playGacha();
        }
    }

    private void onTaskKillClicked() {
        ImageView imageView = (ImageView)findViewById(R.id.ImageBadgeTaskkill);
        // The clear time is saved only when the badge was showing; setupMenuButtons uses it for
        // the 24-hour window.
        if (imageView.getVisibility() == View.VISIBLE) {
            imageView.setVisibility(View.GONE);
            //バッジ消去時刻を保存
            PreferenceStore.getInstance().setLastTaskKillTime(System.currentTimeMillis());
        }

        showTaskKillDialog();
    }


    /**
     * regenerateStars runs before loadRewardedAd because isRewardReady depends on the star count
     * being zero. The granted dialog is checked last, after the button state is set.
     */
    private void refreshState() {
        updateMainImage();
        regenerateStars();

        updateKisekaeBadge();

        loadRewardedAd();
        showRewardGrantedDialog();

    }

    private void updateKisekaeBadge() {
        if (PreferenceStore.getInstance().isWallpaperBadge()) {
            findViewById(R.id.ImageBadgeWallpaperKisekae).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ImageBadgeWallpaperKisekae).setVisibility(View.GONE);
        }
    }

    private void playGacha() {
        // The first play only shows the intro dialog and does not spend a star.
        if (PreferenceStore.getInstance().isFirstGameGacha()) {
            PreferenceStore.getInstance().setFirstGameGacha(false);

            showGachaFirstDialog();

        } else {
            int star = PreferenceStore.getInstance().getGameGachaStar();
            // Spends one star before opening the gacha screen. At zero stars, the not-enough
            // dialog is shown instead.
            if (star > 0) {
                star--;
                PreferenceStore.getInstance().setGameGachaStar(star);
                updateStars(star);
                openGachaActivity();
                return;
            }
            showNotEnoughStarDialog();
        }
    }

    private void openGachaActivity() {
        Intent intent = new Intent(getApplicationContext(), WallpaperGachaActivity.class);
        startActivity(intent);
    }

    /**
     * Adds one star per 5 minutes since the last launch, keeping leftover time between calls.
     * Example: 1 star, a stored remainder of 120,000 ms and 500,000 ms elapsed give 620,000 /
     * 300,000 = 2 new stars, so 3 stars, with a remainder of 20,000. At four stars the remainder
     * is reset to 0 and no time is stored.
     */
    private void regenerateStars() {
        long now = System.currentTimeMillis();
        int star = PreferenceStore.getInstance().getGameGachaStar();

        final long one_star_recover_time = 5 * 60 * 1000;

        if (star == 4) {
            PreferenceStore.getInstance().setRecoverTimeForStar(0);
        } else {

            long lastTime = PreferenceStore.getInstance().getLastLaunchTime();
            long recoverTime = PreferenceStore.getInstance().getRecoverTimeForStar() + Math.abs(now - lastTime);

            int new_star = (int) (recoverTime / one_star_recover_time);

            star += new_star;

            if (star >= 4) {
                star = 4;
                PreferenceStore.getInstance().setRecoverTimeForStar(0);
            } else {
                PreferenceStore.getInstance().setRecoverTimeForStar(recoverTime % one_star_recover_time);
            }

            PreferenceStore.getInstance().setGameGachaStar(star);
        }
        // The launch time is saved on every path, so the next call counts only time from now.
        PreferenceStore.getInstance().setLastLaunchTime(now);

        updateStars(star);
    }


    @SuppressLint("InflateParams")
    private void showGachaFirstDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogLayout = inflater.inflate(R.layout.dialog_gacha_first, null);

        final GarvivoDialog dialog = new GarvivoDialog(this);
        dialog.replaceContent(dialogLayout);

        // Not cancelable, so the close button is the only way to dismiss this dialog.
        dialog.setCancelable(false);
        dialog.show();

        // The listener can be attached after show because the layout was already inflated and
        // placed in the dialog.
        dialogLayout.findViewById(R.id.ButtonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                feedback();
            }
        });
    }

    @SuppressLint("InflateParams")
    private void showNotEnoughStarDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogLayout = inflater.inflate(R.layout.dialog_not_enogh_star, null);

        final GarvivoDialog dialog = new GarvivoDialog(this);
        dialog.replaceContent(dialogLayout);

        dialog.show();

        dialogLayout.findViewById(R.id.ButtonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                feedback();
            }
        });

    }
}
