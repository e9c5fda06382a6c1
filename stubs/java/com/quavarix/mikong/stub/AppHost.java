/*
 * Stand-in for the phone: starts the stand-in home server, runs MainActivity in Robolectric, signs in with the
 * seeded account as a user would, saves a screenshot of each tab under target/ and prints the texts on screen.
 * Run it with the README's start command.
 */
package com.quavarix.mikong.stub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quavarix.mikong.MainActivity;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class AppHost {
    @Test public void run() throws Exception {
        DeviceKeyStore.install(); HomeServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        List<View> views = views(root, new ArrayList<>());
        EditText account = (EditText) views.stream().filter(v -> v instanceof EditText).findFirst().get();
        EditText password = (EditText) views.stream().filter(v -> v instanceof EditText && v != account).findFirst().get();
        // setText puts the whole string in at once, without the key events a typing user would
        // raise.
        account.setText(System.getProperty("account", "demo")); password.setText(System.getProperty("password", "mikong-demo"));
        views.stream().filter(v -> v instanceof TextView && "登录".contentEquals(((TextView) v).getText())).findFirst().get().performClick();
        for (int i = 0; i < 500 && views(activity.getWindow().getDecorView(), new ArrayList<>()).stream().noneMatch(v -> v instanceof android.widget.GridView); i++) { Shadows.shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
        for (int i = 0; i < 100; i++) { Shadows.shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
        String[] tabs = { "首页", "设备", "智能", "我的" };
        for (int tab = 0; tab < 4; tab++) {
            if (tab > 0) { String name = tabs[tab]; views(activity.getWindow().getDecorView(), new ArrayList<>()).stream().filter(v -> name.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())).findFirst().get().performClick();
                for (int i = 0; i < 20; i++) { Shadows.shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); } }
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888); screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/app-" + tab + ".png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("== " + tabs[tab] + " (target/app-" + tab + ".png)");
            for (View view : views(screen, new ArrayList<>())) if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.isShown()) System.out.println(((TextView) view).getText());
        }
    }

    static List<View> views(View view, List<View> found) {
        found.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), found);
        return found;
    }
}
