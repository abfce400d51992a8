/*
 * Lets the user choose the ID photo's pixel size, either from six preset cards or from typed width
 * and height fields. A choice leads to photo selection with "idphoto" as selectionMode and the
 * size in the arguments Bundle. Custom input is accepted only when both fields hold positive ints.
 * Touch listeners on the root, the scroll view, each card and the toolbar hide the soft keyboard
 * on touch-down. They all return false, so clicks still reach the card listeners.
 */
package com.pritelix.relens.ui.photo;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.pritelix.relens.R;
import com.pritelix.relens.databinding.FragmentIdPhotoSizeBinding;
import com.google.android.material.textfield.TextInputEditText;

/**
 * 证件照尺寸选择页面
 * 用户可以选择预设尺寸或自定义尺寸
 */
public class IdPhotoSizeFragment extends Fragment {

    /**
     * Valid from onCreateView until onDestroyView sets it to null.
     */
    private FragmentIdPhotoSizeBinding binding;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentIdPhotoSizeBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 设置返回按钮事件
        binding.toolbar.setNavigationOnClickListener(v ->
                Navigation.findNavController(requireView()).navigateUp());

        // 设置触摸事件，点击非输入区域隐藏键盘
        setupTouchListeners(view);
        // 设置尺寸卡片点击事件
        setupSizeCardClickListeners();
    }

    /**
     * 设置触摸监听器，点击非输入区域隐藏键盘
     */
    private void setupTouchListeners(View rootView) {
        // The root hides the keyboard only when a text field holds focus, so a touch there does
        // not steal focus from other views.
        rootView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                View currentFocus = requireActivity().getCurrentFocus();
                // A tap on the root, outside the fields, hides the keyboard a text field opened.
                if (currentFocus instanceof EditText) {
                    hideKeyboard();
                }
            }
            // Returning false does not consume the touch, so normal click and scroll handling
            // still happen.
            return false;
        });

        // The lookup may find nothing, hence the null check. Here hideKeyboard runs whatever has
        // focus, and it does nothing when no view is focused.
        View scrollView = rootView.findViewById(R.id.scrollView);
        if (scrollView != null) {
            scrollView.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideKeyboard();
                }
                return false;
            });
        }

        setupCardTouchListeners();
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyboard() {
        try {
            // Does nothing when no view has focus.
            View currentFocus = requireActivity().getCurrentFocus();
            if (currentFocus != null) {
                InputMethodManager imm = (InputMethodManager) requireContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                currentFocus.clearFocus();
                // After the field clears focus, focus moves to the root, so no field keeps the
                // cursor.
                binding.getRoot().requestFocus();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * 设置尺寸卡片点击事件
     */
    private void setupSizeCardClickListeners() {
        // 一寸照片 (宽295 x 高413)
        binding.cardOneInch.setOnClickListener(v -> {
            hideKeyboard();
            // Each preset card passes its fixed width and height in pixels, as given in the
            // comment above it.
            navigateToPhotoSelection(295, 413);
        });

        // 二寸照片 (宽413 x 高626)
        binding.cardTwoInch.setOnClickListener(v -> {
            hideKeyboard();
            navigateToPhotoSelection(413, 626);
        });

        // 小一寸照片 (宽260 x 高378)
        binding.cardSmallOneInch.setOnClickListener(v -> {
            hideKeyboard();
            navigateToPhotoSelection(260, 378);
        });

        // 小二寸照片 (宽413 x 高531)
        binding.cardSmallTwoInch.setOnClickListener(v -> {
            hideKeyboard();
            navigateToPhotoSelection(413, 531);
        });

        // 大一寸照片 (宽390 x 高567)
        binding.cardLargeOneInch.setOnClickListener(v -> {
            hideKeyboard();
            navigateToPhotoSelection(390, 567);
        });

        // 大二寸照片 (宽413 x 高626)
        binding.cardLargeTwoInch.setOnClickListener(v -> {
            hideKeyboard();
            // Sends the same 413 x 626 as the two-inch card.
            navigateToPhotoSelection(413, 626);
        });

        // 自定义尺寸确认按钮
        binding.btnConfirmCustom.setOnClickListener(v -> {
            hideKeyboard();
            handleCustomSizeConfirm();
        });
    }

    /**
     * 处理自定义尺寸确认
     */
    private void handleCustomSizeConfirm() {
        TextInputEditText etWidth = binding.etWidth;
        TextInputEditText etHeight = binding.etHeight;

        // Trimmed, so input made only of spaces counts as empty below.
        String widthStr = etWidth.getText().toString().trim();
        String heightStr = etHeight.getText().toString().trim();

        if (TextUtils.isEmpty(widthStr) || TextUtils.isEmpty(heightStr)) {
            Toast.makeText(requireContext(), getString(R.string.invalid_width_height), Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // Text such as "abc", or a number beyond the int range such as "99999999999", throws
            // NumberFormatException and shows the invalid-number toast.
            int width = Integer.parseInt(widthStr);
            int height = Integer.parseInt(heightStr);

            // Rejects "0" and negative values such as "-5"; only positive sizes are sent on.
            if (width <= 0 || height <= 0) {
                Toast.makeText(requireContext(), getString(R.string.width_height_must_positive), Toast.LENGTH_SHORT).show();
                return;
            }

            navigateToPhotoSelection(width, height);

        } catch (NumberFormatException e) {
            Toast.makeText(requireContext(), getString(R.string.please_enter_valid_number), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 导航到照片选择页面，传递尺寸参数
     *
     * @param width  宽度（像素）
     * @param height 高度（像素）
     */
    private void navigateToPhotoSelection(int width, int height) {
        // IdPhotoResultFragment reads the same "width" and "height" keys from its own arguments,
        // falling back to 295 and 413.
        Bundle args = new Bundle();
        args.putString("selectionMode", "idphoto");
        args.putInt("width", width);
        args.putInt("height", height);

        Navigation.findNavController(requireView()).navigate(
                R.id.action_idPhotoSizeFragment_to_photoSelectionFragment, args);
    }

    /**
     * 设置卡片触摸监听器
     */
    private void setupCardTouchListeners() {
        // 为所有卡片和工具栏添加监听器
        View.OnTouchListener touchListener = (v, event) -> {
            // One listener is shared by all the cards and the toolbar.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                hideKeyboard();
            }
            // Not consuming the event lets each card's click listener still fire after the
            // keyboard hides.
            return false;
        };

        // 为各个卡片添加触摸监听
        View[] cards = {
                binding.cardOneInch,
                binding.cardTwoInch,
                binding.cardSmallOneInch,
                binding.cardSmallTwoInch,
                binding.cardLargeOneInch,
                binding.cardLargeTwoInch,
                binding.cardCustomSize,
                binding.toolbar
        };

        for (View card : cards) {
            card.setOnTouchListener(touchListener);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Released here so the fragment does not hold on to views after they are destroyed.
        binding = null;
    }
}
