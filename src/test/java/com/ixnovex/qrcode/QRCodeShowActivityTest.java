/*
 * Robolectric tests of the code-display screen and the scanner. Each test builds
 * QRCodeShowActivity through start and waits with StartApp.awaitCode for the image to show a
 * bitmap. It then checks that bitmap by decoding it back with zxing or by reading its centre
 * pixel. The helpers openPicker and row drive the icon picker dialog, and idle drains the main
 * looper so that posted work and fragment transactions take effect before the assertions. Native
 * graphics mode gives the bitmaps real pixels to decode.
 */
package com.ixnovex.qrcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.BarcodeResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeShowActivityTest {
    /**
     * Colour the tests expect at the centre pixel of a code drawn with the icon selected at start,
     * which is row 1 of the picker.
     */
    private static final int HEART = 0xFFE53935;

    private ActivityController<QRCodeShowActivity> controller;
    private QRCodeShowActivity activity;
    private Bitmap code;

    /**
     * Each call builds a fresh activity through create, start and resume. It then waits for that
     * activity's first code, since awaitCode with null accepts any bitmap.
     */
    private void start() throws Exception {
        controller = Robolectric.buildActivity(QRCodeShowActivity.class).setup();
        activity = controller.get();
        code = StartApp.awaitCode(activity, null);
    }

    private EditText text() {
        return activity.findViewById(R.id.etGenStr);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the bitmap's ARGB pixels into a luminance source and decodes it as a QR code; an
     * unreadable image throws, which fails the test.
     */
    private static String decode(Bitmap bitmap) throws Exception {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(width, height, pixels)))).getText();
    }

    private static int centre(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private Dialog openPicker() {
        activity.findViewById(R.id.ivIcon).performClick();
        idle();
        // The picker is a DialogFragment added under the tag choose. Idling first lets that
        // transaction run, so the fragment and its dialog exist.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("choose")).getDialog();
    }

    private static View row(Dialog picker, int position) {
        ListView list = picker.findViewById(R.id.lvIvsList);
        // Passing null as the convert view makes the adapter build a new row each time, so a click
        // goes to whatever listener getView attached to that row.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void startShowsTheDefaultTextAndItsCode() throws Exception {
        start();
        assertEquals(activity.getString(R.string.gen_default), text().getText().toString());
        Point display = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(display);
        // The expected side is 80% of the shorter screen side, truncated: for a 320 by 470
        // display, 320 times 0.8 gives 256.
        int side = (int) (Math.min(display.x, display.y) * 0.8f);
        assertEquals(side, code.getWidth());
        assertEquals(side, code.getHeight());
        assertEquals(activity.getString(R.string.gen_default), decode(code));
    }

    @Test
    public void typingReplacesTheCodeAndClearingKeepsIt() throws Exception {
        start();
        List<Runnable> encodes = new ArrayList<>();
        // Work for the computation scheduler is queued in encodes instead of being run, so the
        // test decides the order in which the two encodes finish.
        RxJavaHooks.setOnComputationScheduler(s -> Schedulers.from(encodes::add));
        text().setText("二维码");
        text().setText("二维码 live");
        // Runs the encode for the later text first and the earlier one last. The code that ends up
        // shown must still be the one for the later text.
        encodes.get(1).run();
        idle();
        encodes.get(0).run();
        RxJavaHooks.reset();
        Bitmap typed = StartApp.awaitCode(activity, code);
        assertEquals("二维码 live", decode(typed));
        // Clearing the text must neither throw on this thread nor replace the code shown.
        // Exceptions that reach this thread's uncaught handler are collected here.
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        text().setText("");
        // The wait gives any work started by the empty text time to run before the looper is
        // drained.
        Thread.sleep(300);
        idle();
        Thread.currentThread().setUncaughtExceptionHandler(handler);
        assertEquals(List.of(), crashes);
        // assertSame checks that the very same bitmap object is still shown, not just an equal
        // one.
        assertSame(typed, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.qrcode_image)).getDrawable()).getBitmap());
    }

    @Test
    public void pickingAnIconShowsItAndPutsItInTheCode() throws Exception {
        start();
        assertEquals(HEART, centre(code));
        Dialog picker = openPicker();
        // There are nine icon rows, and only row 1, the one in use at start, is marked as checked.
        assertEquals(9, ((ListView) picker.findViewById(R.id.lvIvsList)).getAdapter().getCount());
        for (int i = 0; i < 9; i++) {
            assertEquals(i == 1, row(picker, i).findViewById(R.id.ivChecked).getVisibility() == View.VISIBLE);
        }
        // Clicking the row that is already checked leaves the picker open.
        row(picker, 1).performClick();
        idle();
        assertTrue(picker.isShowing());

        // Choosing row 0 closes the picker and re-encodes without a centre image. The code's
        // centre pixel is then an ordinary black or white module, and the icon button shows a
        // bitmap whose centre is light grey.
        row(picker, 0).performClick();
        Bitmap plain = StartApp.awaitCode(activity, code);
        assertFalse(picker.isShowing());
        ImageView icon = activity.findViewById(R.id.ivIcon);
        assertEquals(0xFFDDDDDD, centre(((BitmapDrawable) icon.getDrawable()).getBitmap()));
        assertTrue(centre(plain) == Color.BLACK || centre(plain) == Color.WHITE);

        row(openPicker(), 1).performClick();
        assertEquals(HEART, centre(StartApp.awaitCode(activity, plain)));
        // The reopened picker has an OK button, and pressing it closes the picker.
        AlertDialog reopened = (AlertDialog) openPicker();
        assertTrue(reopened.isShowing());
        Button ok = reopened.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(android.R.string.ok), ok.getText().toString());
        ok.performClick();
        idle();
        assertFalse(reopened.isShowing());
    }

    @Test
    public void shareSendsTheCodeThroughTheProvider() throws Exception {
        start();
        // The share chooser must wrap an ACTION_SEND of an image, with read permission granted on
        // a content URI of the app's provider. Reading that URI back must give a picture that
        // still decodes to the default text.
        activity.findViewById(R.id.tvShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.qrcode_share), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.toString(), uri.toString().startsWith("content://com.ixnovex.qrcode.provider/"));
        assertTrue(uri.toString().endsWith("/share.jpg"));
        assertEquals(activity.getString(R.string.gen_default),
                decode(BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(uri))));
    }

    @Test
    public void stopRemembersTextLongerThanOneCharacter() throws Exception {
        start();
        text().setText("saved text");
        controller.pause().stop();
        // start builds a new activity, so the text can only come back through what the earlier
        // activity stored when it stopped.
        start();
        assertEquals("saved text", text().getText().toString());
        // A one-character text is not stored, so the earlier text comes back.
        text().setText("x");
        controller.pause().stop();
        start();
        assertEquals("saved text", text().getText().toString());
    }

    @Test
    public void scanButtonOpensTheScannerAndFinishes() throws Exception {
        start();
        // The scan button must both start the scanner and finish this activity.
        activity.findViewById(R.id.ivGoScan).performClick();
        assertEquals(QBeeScanActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scannerAsksForTheCameraAndShowsAResult() {
        QBeeScanActivity scanner = Robolectric.buildActivity(QBeeScanActivity.class).setup().get();
        // Robolectric grants no runtime permissions unless told to, so the scanner's check fails
        // and it asks for the camera.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(scanner).getLastRequestedPermission().requestedPermissions);
        // A result is fed straight to the callback, and its text must appear in the barcode view's
        // status TextView.
        scanner.barcodeResult(new BarcodeResult(new Result("scanned", null, null, BarcodeFormat.QR_CODE), null));
        assertEquals("scanned", ((TextView) scanner.findViewById(R.id.zxing_status_view)).getText().toString());
    }
}
