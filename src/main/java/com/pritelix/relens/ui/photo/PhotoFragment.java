package com.pritelix.relens.ui.photo;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.pritelix.relens.R;
import com.pritelix.relens.databinding.FragmentPhotoBinding;

/**
 * 首页：六个功能卡片
 * Every feature starts by picking a photo from the device, so each card first asks for the image
 * read permission. The ID photo card opens the size screen, the others open the selection screen
 * with their "selectionMode".
 */
public class PhotoFragment extends Fragment {

    private FragmentPhotoBinding binding;
    private ActivityResultLauncher<String> requestPermissionLauncher;
    /**
     * The card's navigation, run once the permission is granted.
     */
    private Runnable pendingNavigation;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 请求读取图片权限
        requestPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    // A refusal leaves the user on the home screen with the explanation shown.
                    binding.tvPermissionRationale.setVisibility(isGranted ? View.GONE : View.VISIBLE);
                    if (isGranted && pendingNavigation != null) {
                        pendingNavigation.run();
                    }
                    pendingNavigation = null;
                });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        binding = FragmentPhotoBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        binding.cardPhotoRestore.setOnClickListener(v -> openSelection(R.string.mode_restore));
        binding.cardChangeAge.setOnClickListener(v -> openSelection(R.string.mode_change_age));
        binding.cardObjectMatting.setOnClickListener(v -> openSelection(R.string.mode_object));
        binding.cardPortraitMatting.setOnClickListener(v -> openSelection(R.string.mode_portrait));
        binding.cardFaceCartoon.setOnClickListener(v -> openSelection(R.string.mode_face_cartoon));
        // 证件照先选尺寸，尺寸页面再进入照片选择
        binding.cardIdPhoto.setOnClickListener(v -> withImagePermission(() ->
                NavHostFragment.findNavController(this)
                        .navigate(R.id.action_navigation_photo_to_idPhotoSizeFragment)));
    }

    /**
     * 打开照片选择页面
     * @param modeRes one of the R.string.mode_* values
     */
    private void openSelection(int modeRes) {
        Bundle args = new Bundle();
        args.putString("selectionMode", getString(modeRes));
        withImagePermission(() -> NavHostFragment.findNavController(this)
                .navigate(R.id.action_navigation_photo_to_photoSelectionFragment, args));
    }

    /**
     * Runs navigation now if the app may read images, otherwise asks and runs it when granted.
     * Android 13 split READ_MEDIA_IMAGES off READ_EXTERNAL_STORAGE.
     */
    private void withImagePermission(Runnable navigation) {
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(requireContext(), permission)
                == PackageManager.PERMISSION_GRANTED) {
            navigation.run();
        } else {
            pendingNavigation = navigation;
            requestPermissionLauncher.launch(permission);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }
}
