package com.pritelix.relens.ui.photo;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.GridLayoutManager;

import com.pritelix.relens.R;
import com.pritelix.relens.data.db.AppDatabase;
import com.pritelix.relens.data.model.User;
import com.pritelix.relens.databinding.FragmentPhotoSelectionBinding;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 照片选择界面
 * Shows the device's images, newest first, in a three-column grid with at most one selected.
 * Confirm opens the feature named by the "selectionMode" argument with the photo as "imageUri".
 */
public class PhotoSelectionFragment extends Fragment {

    private static final String TAG = "PhotoSelectionFragment";

    private FragmentPhotoSelectionBinding binding;
    private ExecutorService executorService;
    /**
     * Shared with the adapter, which keeps the selected flags in these items.
     */
    private final List<PhotoItem> photoList = new ArrayList<>();
    private PhotoAdapter photoAdapter;
    private String selectionMode;

    /**
     * 相册中的一张照片
     */
    public static class PhotoItem {
        private final Uri uri;
        private boolean selected;

        public PhotoItem(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One thread for the gallery query and the login check.
        executorService = Executors.newSingleThreadExecutor();
        if (getArguments() != null) {
            selectionMode = getArguments().getString("selectionMode");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        binding = FragmentPhotoSelectionBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        binding.btnBack.setOnClickListener(v -> Navigation.findNavController(view).navigateUp());

        // The list is filled anew each time the view is made, so no stale selection survives.
        photoList.clear();
        // Confirm reads the selection from the adapter, so a click needs no handling here.
        photoAdapter = new PhotoAdapter(photoList, photo -> { });
        binding.recyclerViewPhotos.setLayoutManager(new GridLayoutManager(requireContext(), 3));
        binding.recyclerViewPhotos.setAdapter(photoAdapter);
        loadPhotos();

        binding.btnConfirm.setOnClickListener(v -> {
            PhotoItem selected = photoAdapter.getSelectedPhoto();
            if (selected == null) {
                Toast.makeText(requireContext(), getString(R.string.please_select_photo), Toast.LENGTH_SHORT).show();
                return;
            }
            Bundle args = new Bundle();
            args.putString("imageUri", selected.getUri().toString());
            openFeature(args);
        });
    }

    /**
     * 查询设备中的图片
     */
    private void loadPhotos() {
        Context context = requireContext().getApplicationContext();
        executorService.execute(() -> {
            List<PhotoItem> items = new ArrayList<>();
            String[] projection = {MediaStore.Images.Media._ID};
            try (Cursor cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC")) {
                // query returns null when no media provider answers.
                if (cursor != null) {
                    int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                    while (cursor.moveToNext()) {
                        items.add(new PhotoItem(ContentUris.withAppendedId(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(idColumn))));
                    }
                }
            }
            Log.d(TAG, "找到图片: " + items.size());
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(() -> {
                // The view may be gone by the time the query ends.
                if (binding == null) {
                    return;
                }
                photoList.addAll(items);
                photoAdapter.notifyDataSetChanged();
            });
        });
    }

    /**
     * 按选择模式打开对应功能
     */
    private void openFeature(Bundle args) {
        NavController navController = Navigation.findNavController(requireView());
        if (getString(R.string.mode_idphoto).equals(selectionMode)) {
            openIdPhotoResult(args);
        } else if (getString(R.string.mode_restore).equals(selectionMode)) {
            navController.navigate(R.id.action_photoSelectionFragment_to_photoRestoreFragment, args);
        } else if (getString(R.string.mode_portrait).equals(selectionMode)) {
            navController.navigate(R.id.action_photoSelectionFragment_to_portraitMattingFragment, args);
        } else if (getString(R.string.mode_object).equals(selectionMode)) {
            navController.navigate(R.id.action_photoSelectionFragment_to_objectMattingFragment, args);
        } else if (getString(R.string.mode_change_age).equals(selectionMode)) {
            navController.navigate(R.id.action_photoSelectionFragment_to_changeAgeFragment, args);
        } else if (getString(R.string.mode_face_cartoon).equals(selectionMode)) {
            navController.navigate(R.id.action_photoSelectionFragment_to_faceCartoonFragment, args);
        } else {
            Log.e(TAG, "未知的选择模式: " + selectionMode);
            Toast.makeText(requireContext(), getString(R.string.navigation_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The ID photo needs a logged-in user. Without one, login opens instead and is told, through
     * "fromIdPhotoFragment", to come back here with the same size.
     */
    private void openIdPhotoResult(Bundle args) {
        // 295 x 413 is the one-inch size the other ID photo screens also fall back to.
        int width = getArguments() != null ? getArguments().getInt("width", 295) : 295;
        int height = getArguments() != null ? getArguments().getInt("height", 413) : 413;
        Context context = requireContext().getApplicationContext();
        executorService.execute(() -> {
            // Room does not allow this query on the main thread.
            User user = AppDatabase.getInstance(context).userDao().getCurrentUser();
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(() -> {
                if (binding == null) {
                    return;
                }
                NavController navController = Navigation.findNavController(requireView());
                if (user == null) {
                    Bundle loginArgs = new Bundle();
                    loginArgs.putBoolean("fromIdPhotoFragment", true);
                    loginArgs.putInt("width", width);
                    loginArgs.putInt("height", height);
                    navController.navigate(R.id.action_global_loginFragment, loginArgs);
                } else {
                    args.putInt("width", width);
                    args.putInt("height", height);
                    navController.navigate(R.id.idPhotoResultFragment, args);
                }
            });
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        executorService.shutdown();
    }
}
