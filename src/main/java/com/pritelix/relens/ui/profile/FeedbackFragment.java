package com.pritelix.relens.ui.profile;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pritelix.relens.R;
import com.pritelix.relens.data.api.RetrofitClient;
import com.bumptech.glide.Glide;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 意见反馈Fragment
 * 用户填写内容和手机号，可从相册添加图片，一起以multipart提交到 api/feedback
 */
public class FeedbackFragment extends Fragment {
    private static final String TAG = "FeedbackFragment";
    private static final MediaType TEXT_TYPE = MediaType.parse("text/plain; charset=utf-8");

    private final List<Uri> images = new ArrayList<>();
    private ImageAdapter imageAdapter;
    private EditText contentInput;
    private EditText phoneInput;
    private View submitButton;

    /**
     * Registered as a field so it exists before the fragment is created, as the activity result API
     * requires. A cancelled pick returns null and adds nothing.
     */
    private final ActivityResultLauncher<String> pickImage = registerForActivityResult(
            new ActivityResultContracts.GetContent(), uri -> {
                if (uri != null) {
                    images.add(uri);
                    imageAdapter.notifyItemInserted(images.size() - 1);
                }
            });

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feedback, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        contentInput = view.findViewById(R.id.contentInput);
        phoneInput = view.findViewById(R.id.phoneInput);
        submitButton = view.findViewById(R.id.submitButton);

        RecyclerView imageRecyclerView = view.findViewById(R.id.imageRecyclerView);
        imageRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false));
        imageAdapter = new ImageAdapter();
        imageRecyclerView.setAdapter(imageAdapter);

        view.findViewById(R.id.addButton).setOnClickListener(v -> pickImage.launch("image/*"));
        submitButton.setOnClickListener(v -> submit());
    }

    /**
     * 校验并提交反馈
     */
    private void submit() {
        String content = contentInput.getText().toString().trim();
        String phone = phoneInput.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(requireContext(), R.string.feedback_please_enter_content, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(requireContext(), R.string.feedback_please_enter_phone, Toast.LENGTH_SHORT).show();
            return;
        }

        // 每张图片一个part，内容为原始字节，类型取自ContentResolver
        List<MultipartBody.Part> parts = new ArrayList<>();
        try {
            for (int i = 0; i < images.size(); i++) {
                Uri uri = images.get(i);
                String type = requireContext().getContentResolver().getType(uri);
                if (type == null) {
                    type = "image/*";
                }
                RequestBody body = RequestBody.create(MediaType.parse(type), readBytes(uri));
                parts.add(MultipartBody.Part.createFormData("images", "image" + i, body));
            }
        } catch (IOException e) {
            Log.e(TAG, "读取图片失败: " + e.getMessage());
            Toast.makeText(requireContext(), R.string.feedback_submit_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled until the answer arrives, so one tap sends one feedback.
        submitButton.setEnabled(false);
        RetrofitClient.getInstance().getApiService()
                .submitFeedback(RequestBody.create(TEXT_TYPE, content), RequestBody.create(TEXT_TYPE, phone), parts)
                .enqueue(new Callback<Object>() {
                    @Override
                    public void onResponse(@NonNull Call<Object> call, @NonNull Response<Object> response) {
                        // 视图已销毁时不再更新界面
                        if (getView() == null) {
                            return;
                        }
                        // The server answers HTTP 200 with its own code in the body; Gson reads
                        // the untyped body as a map whose numbers are doubles.
                        Object body = response.body();
                        Object code = body instanceof Map ? ((Map<?, ?>) body).get("code") : null;
                        if (response.isSuccessful() && code instanceof Number && ((Number) code).intValue() == 200) {
                            Toast.makeText(requireContext(), R.string.feedback_submit_success, Toast.LENGTH_SHORT).show();
                            Navigation.findNavController(requireView()).navigateUp();
                        } else {
                            submitButton.setEnabled(true);
                            Toast.makeText(requireContext(), R.string.feedback_submit_failed, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<Object> call, @NonNull Throwable t) {
                        Log.e(TAG, "网络错误: " + t.getMessage());
                        if (getView() == null) {
                            return;
                        }
                        submitButton.setEnabled(true);
                        Toast.makeText(requireContext(), R.string.feedback_submit_failed, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private byte[] readBytes(Uri uri) throws IOException {
        try (InputStream in = requireContext().getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("cannot open " + uri);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * 已选图片列表，每项可删除
     */
    private class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {

        @NonNull
        @Override
        public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_feedback_image, parent, false);
            return new ImageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
            Glide.with(holder.imageView).load(images.get(position)).centerCrop().into(holder.imageView);
        }

        @Override
        public int getItemCount() {
            return images.size();
        }

        class ImageViewHolder extends RecyclerView.ViewHolder {
            private final ImageView imageView;

            ImageViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.card_image);
                itemView.findViewById(R.id.deleteButton).setOnClickListener(v -> {
                    int position = getAdapterPosition();
                    // Ignores clicks while the row is being removed.
                    if (position != RecyclerView.NO_POSITION) {
                        images.remove(position);
                        notifyItemRemoved(position);
                    }
                });
            }
        }
    }
}
