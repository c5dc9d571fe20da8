package com.torromex.rupee.host;

import android.graphics.Bitmap;
import android.view.View;

import com.torromex.rupee.Common;
import com.torromex.rupee.controller.core.MainActivity;
import com.torromex.rupee.model.Manager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command (README): the game under Robolectric, its host here, from the launcher to the main
 * screen, then the steps of -Dsteps ("click:ID", "type:ID=TEXT", "touch:X,Y", "drag:X1,Y1,X2,Y2",
 * "wait:SECONDS", "back", comma-separated; X and Y in the screenshot's pixels). After each it prints the texts
 * on screen and of the toasts shown, the player's people and stars, and writes a screenshot; it ends when the
 * game does.
 * Not one of the tests: its name doesn't match surefire's test patterns.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws IOException {
        GameDriver game = GameDriver.launch(null);
        game.runUntil(MainActivity.class, 120);
        report(game, "started", 0);
        // a comma before a step's name parts steps; the others part a point's numbers
        String steps = System.getProperty("steps", "");
        int n = 0;
        for (String step : steps.split(",(?=\\s*[a-z])")) {
            step = step.trim();
            if (game.ended()) break;
            if (step.isEmpty()) continue;
            String[] parts = step.split(":", 2);
            switch (parts[0]) {
                case "click": game.click(parts[1]); break;
                case "touch": {
                    float[] point = numbers(parts[1]);
                    game.touch(point[0], point[1]);
                    break;
                }
                case "drag": {
                    float[] points = numbers(parts[1]);
                    game.drag(points[0], points[1], points[2], points[3]);
                    break;
                }
                case "type": {
                    String[] kv = parts[1].split("=", 2);
                    game.type(kv[0], kv.length > 1 ? kv[1] : "");
                    break;
                }
                case "wait": game.run(Double.parseDouble(parts[1])); break;
                case "back": game.back(); break;
                default: throw new IllegalArgumentException("unknown step " + step);
            }
            report(game, step, ++n);
        }
        if (game.ended()) System.out.println("== the game has ended: its last activity finished");
    }

    private static float[] numbers(String text) {
        String[] parts = text.split(",");
        float[] numbers = new float[parts.length];
        for (int i = 0; i < parts.length; i++) numbers[i] = Float.parseFloat(parts[i].trim());
        return numbers;
    }

    private static void report(GameDriver game, String step, int n) throws IOException {
        System.out.println("== " + step + " (" + game.activity().getClass().getSimpleName() + ")");
        for (String text : game.texts()) System.out.println("  " + text.replace('\n', ' '));
        for (String text : game.newToasts()) System.out.println("  toast: " + text.replace('\n', ' '));
        if (Manager.getGameState() != null) {
            System.out.println("  people: " + Common.coolPeopleStringWithoutFormat(Manager.getGameState().getPeopleTotal())
                    + ", stars: " + Manager.getGameState().getStars());
        }
        View root = game.activity().getWindow().getDecorView().getRootView();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
            root.draw(canvas);
            View dialog = game.dialogRoot();
            if (dialog != null && dialog.getWidth() > 0) {
                int[] offset = game.dialogOffset(dialog);
                canvas.translate(offset[0], offset[1]);
                dialog.draw(canvas);
            }
            File file = new File("target/start-" + n + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screenshot: " + file);
        }
    }
}
