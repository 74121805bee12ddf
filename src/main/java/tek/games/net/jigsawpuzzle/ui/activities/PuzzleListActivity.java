/*
 * Lists the puzzle catalogue from PuzzleHistoryStore and starts a puzzle on a tap. Each adapter
 * row shows a cached thumbnail from loadThumbnail, the title, and either the progress or the
 * new-puzzle label. onResume replaces the adapter's contents, so progress made in a game shows on
 * return. openPuzzle copies the puzzle's files out of the assets, picks the game screen through
 * gameIntent and passes the puzzle in Intent extras.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import history.PuzzleHistoryItem;
import history.PuzzleHistoryStore;
import tek.games.net.jigsawpuzzle.R;
import util.AppLog;

/**
 * The launcher and home screen: the catalogue with each puzzle's progress. A tap opens the
 * puzzle in the game screen; the list is read again whenever the screen comes back.
 */
public class PuzzleListActivity extends FragmentActivity {
    private static final String TAG = "PuzzleListActivity";

    private ArrayAdapter<PuzzleHistoryItem> adapter;
    /**
     * Thumbnails keyed by asset image path, shared by all rows so scrolling does not decode an
     * image again.
     */
    private final HashMap<String, Bitmap> thumbnails = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puzzle_list);

        // The resource id is 0 because getView inflates its own row layout.
        adapter = new ArrayAdapter<PuzzleHistoryItem>(this, 0, new ArrayList<PuzzleHistoryItem>()) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // Recycled rows are reused, and only a null row is inflated.
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.activity_puzzle_list_item, parent, false);
                }
                PuzzleHistoryItem item = getItem(position);
                ((ImageView) view.findViewById(R.id.imgPuzzle)).setImageBitmap(loadThumbnail(PuzzleListActivity.this, item, thumbnails));
                ((TextView) view.findViewById(R.id.txtPuzzleTitle)).setText(item.getTitle());
                ((TextView) view.findViewById(R.id.txtPuzzleProgress)).setText(item.isInProgress()
                        ? getString(R.string.home_progress, item.getProgress()) : getString(R.string.home_new));
                return view;
            }
        };
        ListView list = findViewById(R.id.puzzleList);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openPuzzle(PuzzleListActivity.this, adapter.getItem(position));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // clear followed by addAll refreshes the list with the store's current catalogue.
            adapter.clear();
            adapter.addAll(PuzzleHistoryStore.getInstance(this).getCatalogue());
        } catch (Exception ex) {
            // When the store fails, the list stays empty.
            AppLog.logException(ex);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        thumbnails.clear();
    }

    /**
     * Copies the puzzle's image and cut from the assets into files/puzzles and starts the game
     * screen for the current orientation with the launch extras. False when it cannot start.
     */
    public static boolean openPuzzle(Activity activity, PuzzleHistoryItem item) {
        try {
            // The directory lives in the app's internal files storage and is created by copyAsset.
            File dir = new File(activity.getFilesDir(), "puzzles");
            // The files are copied on every open, overwriting earlier copies.
            File image = copyAsset(activity, item.getImage(), dir);
            File cut = copyAsset(activity, item.getCut(), dir);
            boolean rotating = item.isRotating();

            Intent intent = gameIntent(activity);
            intent.putExtra("puzzleItem", item.toJson().toString());
            intent.putExtra("puzzleUUID", item.getId());
            intent.putExtra("metaDataPath", cut.getAbsolutePath());
            intent.putExtra("puzzleImagePath", image.getAbsolutePath());
            intent.putExtra("rotationEnabled", rotating);
            // Saved history is checked with the same id, cut path and rotation flag that the game
            // receives.
            intent.putExtra("fromHistory", PuzzleHistoryStore.getInstance(activity).hasSavedHistory(item.getId(), cut.getAbsolutePath(), rotating));
            intent.putExtra("templatedPuzzle", false);
            intent.putExtra("puzzleCoinAward", item.getCoinAward());
            intent.putExtra("puzzleStarAward", item.getStarAward());
            AppLog.logInfo(TAG, "openPuzzle " + item.getId());
            activity.startActivity(intent);
            return true;
        } catch (Exception ex) {
            // Any failure, such as a missing asset or an IO error, starts no screen and returns
            // false.
            AppLog.logException(ex);
            return false;
        }
    }

    /**
     * The game screen for the current orientation: the portrait screen when the home screen is
     * in portrait, else the landscape one.
     */
    static Intent gameIntent(Context context) {
        // Any orientation other than portrait, including an undefined one, gets the landscape
        // screen.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return new Intent(context, PuzzlePlayPortraitActivity.class);
        }
        return new Intent(context, PuzzlePlayNewActivity.class);
    }

    /**
     * The puzzle's picture from the assets, scaled down, kept in cache by image path; null when
     * it cannot be read.
     */
    public static Bitmap loadThumbnail(Context context, PuzzleHistoryItem item, HashMap<String, Bitmap> cache) {
        // A cached bitmap is returned without reading the asset.
        Bitmap bitmap = cache.get(item.getImage());
        if (bitmap == null) {
            try (InputStream in = context.getAssets().open(item.getImage())) {
                Bitmap full = BitmapFactory.decodeStream(in);
                int height = AppLog.dpToPx(context, 64);
                // Height is 64dp and width keeps the aspect ratio; the minimum of 1 guards very
                // tall images. Example: at 3x density, a 1200x800 image becomes 288x192.
                bitmap = Bitmap.createScaledBitmap(full, Math.max(height * full.getWidth() / full.getHeight(), 1), height, true);
                cache.put(item.getImage(), bitmap);
            } catch (Exception ex) {
                // Nothing is cached on failure, so the next call tries again and returns null
                // meanwhile.
                AppLog.logException(ex);
            }
        }
        return bitmap;
    }

    private static File copyAsset(Context context, String assetPath, File dir) throws IOException {
        dir.mkdirs();
        // Only the asset's file name is kept, so every copy lands directly in dir.
        File file = new File(dir, new File(assetPath).getName());
        try (InputStream in = context.getAssets().open(assetPath); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }
}
