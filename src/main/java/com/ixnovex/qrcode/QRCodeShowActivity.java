/*
 * Turns the text in an edit box into a square QR code bitmap, optionally with a small icon in its
 * centre, and lets the user share that image or pick another icon. onCreate wires the views,
 * restores the last saved text from preferences, sizes the code to 80% of the shorter screen side
 * and renders once. After that, each text edit and each new icon pick runs generateQRCode again.
 * The icon choice is a static index shared with a list dialog whose adapter reads mCounts, which
 * chooseIcon fills before the adapter is set. Sharing writes the displayed bitmap to a file and
 * offers it through a system chooser.
 */
package com.ixnovex.qrcode;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import com.github.yoojia.qrcode.qrcode.QRCodeEncoder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class QRCodeShowActivity extends AppCompatActivity implements AlertDialogFragment.MyInterface {
    private static final String TAG = "AAA";
    public static boolean hasPermission = true;

    private static final int REQUEST_CODE_SHARE_IMAGE = 101;

    private static final String PREF_DEFAULT_STRING = "DEFAULT_STRING";
    private EditText etGenStr;
    /**
     * Stays 0 until onCreate derives it from the display, and is used as both width and height of
     * every encoded bitmap.
     */
    private int size = 0;
    private ImageView mQRCodeImage;
    private TextView tvShare;
    private ImageView ivIcon;
    private int[] arrIcon;
    /**
     * Index into arrIcon, 1 (heart) by default; 0 means no centre image. Being static, it keeps
     * the choice for later instances of this screen in the same process.
     */
    private static int selectedIconIndex = 1;
    private View choose_icon_dialog_view;

    private SharedPreferences settings;
    private Context mContext;
    private AdView mAdView;
    private Subscription mEncodeSubscription;

    private FragmentManager fragmentManager;
    private AlertDialogFragment alertFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show);
        getSupportActionBar().hide();

        mContext=this;
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdOpened() {
            }
        });
        // Opens the scan screen and finishes this one, so Back from the scanner does not return
        // here.
        findViewById(R.id.ivGoScan).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent it=new Intent(QRCodeShowActivity.this,
                        QBeeScanActivity.class);
                startActivity(it);
                finish();
            }
        });


        // 读取上次保存的内容，缺省为 gen_default
        settings = getSharedPreferences("CREATE", MODE_PRIVATE);
        String defaultString= settings.getString(PREF_DEFAULT_STRING,
                getString(R.string.gen_default));
        etGenStr=findViewById(R.id.etGenStr);
        // The text is set before the watcher below is attached, so this does not trigger a render;
        // the explicit call after the size is computed does.
        etGenStr.setText(defaultString);

        etGenStr.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                generateQRCode();
            }
        });

        mQRCodeImage =findViewById(R.id.qrcode_image);

        tvShare=findViewById(R.id.tvShare);
        tvShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                shareImage();
            }
        });

        // Must run before showIcon, which indexes arrIcon.
        genIcon();

        ivIcon=findViewById(R.id.ivIcon);
        ivIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                chooseIcon();
            }
        });
        showIcon();

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        //Display、Point是android系统自带类
        //display.getSize()，获取尺寸结果，赋值给Point对象
        Point pSize = new Point();
        display.getSize(pSize);
        //屏幕宽与高的最小值
        int minSize = Math.min(pSize.x, pSize.y);
        //计算二维码尺寸
        size = (int) (minSize * 0.8f);
        // First render, now that size is known; for a 1080x1920 display, min is 1080 and size
        // becomes 864 px.
        generateQRCode();


        // One dialog fragment is created here and reused by every chooseIcon call.
        alertFragment =new AlertDialogFragment();
        fragmentManager=getSupportFragmentManager();

    }

    private void showIcon(){
        ivIcon.setImageResource(arrIcon[selectedIconIndex]);
    }

    private void genIcon(){
        // Order matters: position 0 is the empty icon, which generateQRCode treats as no centre
        // image, and positions are what selectedIconIndex stores.
        arrIcon = new int[]{R.mipmap.ic_empty,
                R.mipmap.ic_heart, R.mipmap.ic_present, R.mipmap.ic_money, R.mipmap.ic_android,
                R.mipmap.ic_earth, R.mipmap.ic_burger, R.mipmap.ic_food, R.mipmap.ic_cat};
    }

    private void chooseIcon(){
        // One entry per icon, with only the current selection marked checked; the result becomes
        // mCounts, the adapter's data source.
        ArrayList<Counts> datas=new ArrayList<>();
        for(int i=0;i<arrIcon.length;i++){
            Counts a=new Counts();
            a.id= i;
            a.srcId=arrIcon[i];

            a.checked=false;
            if(i==selectedIconIndex){
                a.checked=true;
            }
            datas.add(a);
        }
        mCounts=new Counts[datas.size()];
        datas.toArray(mCounts);

        // A fresh dialog view is inflated on each call; the adapter is set on this same view after
        // show, so the list still fills.
        choose_icon_dialog_view= getLayoutInflater().inflate(R.layout.dialog_choose_icon, null);
        alertFragment.SetKey(1);
        alertFragment.SetTitle(getString(R.string.qrcode_generator));
        alertFragment.SetView(choose_icon_dialog_view);
        alertFragment.show(fragmentManager, "choose");

        ListView mListViewIcons=choose_icon_dialog_view.findViewById(R.id.lvIvsList);

        mListViewIcons.setAdapter(new historyListViewAdapter());
    }

    @Override
    protected void onStop() {

        String s= etGenStr.getText().toString();
        // Saves only text longer than one character, so empty or single-character text leaves the
        // previously saved value in place; commit writes synchronously before the screen stops.
        if(s!=null&&s.length()>1)
            settings.edit()
                .putString(PREF_DEFAULT_STRING, s).commit();

        super.onStop();
    }

    private void shareImage(){
        // The drawing cache captures the ImageView as currently drawn; if none is available,
        // nothing is shared.
        mQRCodeImage.setDrawingCacheEnabled(true);
        Bitmap bmp = mQRCodeImage.getDrawingCache();
        if (bmp == null) {
            return;
        }
        // The path is the same on every call, so each share overwrites the previous image file.
        File imageFilePath=getShareImageFilePath(this);

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(imageFilePath);
            // PNG is lossless, so the quality value 90 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
            fileOutputStream.close();
        } catch (IOException e) {
            return;
        }
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (IllegalArgumentException e) {

            }
            Uri uri = FileProvider.getUriForFile(this,
                    "com.ixnovex.qrcode.provider", imageFilePath);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        } else {
            Uri uri = Uri.fromFile(imageFilePath);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        startActivityForResult(Intent.createChooser(shareIntent, getString(R.string.qrcode_share)),
                REQUEST_CODE_SHARE_IMAGE);
    }


    private void clickIconItem(int position){
        // Tapping the icon that is already selected does nothing, and the dialog stays open.
        if(selectedIconIndex!=position){
            selectedIconIndex=position;
            showIcon();
            // The dialog closes first, then the code is rendered again with the new centre icon.
            alertFragment.dismiss();
            generateQRCode();
        }
    }

    private void generateQRCode() {
        final String str = etGenStr.getText().toString();
        // Empty text leaves the previously rendered bitmap on screen.
        if (str != null && str.length() >= 1) {
            // Encoding runs on the computation scheduler, and the bitmap is set on the main
            // thread. A new encode cancels the previous one, so an older code never shows last.
            if (mEncodeSubscription != null) mEncodeSubscription.unsubscribe();
            mEncodeSubscription = Observable.just(str)
                    .map(new Func1<String, Bitmap>() {
                        @Override
                        public Bitmap call(String str) {
                            // 添加水印图示
                            Bitmap srcLogo = (selectedIconIndex==0)?null:BitmapFactory.decodeResource(getResources(),arrIcon[selectedIconIndex]);
                            // Square bitmap of size pixels per side, no padding and a margin of 3
                            // points, encoding the text captured when this render began.
                            return new QRCodeEncoder.Builder()
                                    .width(size)
                                    .height(size)
                                    .paddingPx(0)
                                    .marginPt(3)
                                    .centerImage(srcLogo).build().encode(str);
                        }
                    }).subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Bitmap>() {
                        @Override
                        public void call(Bitmap bitmap) {
                            // 显示二维码
                            mQRCodeImage.setImageBitmap(bitmap);
                        }
                    });
        }
    }

    /* Checks if external storage is available for read and write */
    private boolean isExtStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
    //获取文件路径
    public File getShareImageFilePath(Context context) {
        // Uses the app's external files directory when storage is mounted, otherwise internal app
        // storage; mkdir creates only the last directory level.
        String path;
        if (isExtStorageWritable()) {
            File file = context.getExternalFilesDir(null);
            path = file.getAbsolutePath();
        } else {
            path = context.getFilesDir().getAbsolutePath();
        }
        File fd = new File(path);
        if (!fd.exists()) {
            fd.mkdir();
        }
        path += "/share.jpg";
        return new File(path);
    }


    @Override
    public void oChooseIcon() {

    }

    public static class Counts {
        public int id;
        public boolean checked;
        public int srcId;

    }
    public Counts[] mCounts;
    /**
     * Count and items come from mCounts, so chooseIcon must rebuild it before the adapter is
     * attached.
     */
    private class historyListViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mCounts.length;
        }

        @Override
        public Object getItem(int position) {
            return mCounts[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if(convertView==null) {
                // Recycled rows are reused; only a missing row is inflated.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.dialog_choose_icon_item, null);
            }
            Counts mCount=(Counts)getItem(position);


            // The icon is taken from arrIcon by position, which matches the Counts entry's id, so
            // row and selection stay aligned.
            convertView.findViewById(R.id.ivIcon).setBackgroundResource(arrIcon[position]);
            convertView.findViewById(R.id.ivChecked).setVisibility(
                    (mCount.checked)?View.VISIBLE:View.INVISIBLE);
            LinearLayout llItem=convertView.findViewById(R.id.llItem);
            // The listener is replaced on every bind, so a recycled row reports its current
            // position rather than the one it was first built for.
            llItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                     clickIconItem(position);
                }
            });

            return convertView;
        }

    }



}
