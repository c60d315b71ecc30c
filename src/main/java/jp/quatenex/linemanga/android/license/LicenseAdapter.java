/*
 * Feeds a RecyclerView with the app's license notices. The constructor builds the whole list once:
 * a header row first, then entries parsed from a raw JSON resource, then one entry per file in the
 * assets license folder. getItemViewType maps the header flag to view type 0 and every other row
 * to 1, and onCreateViewHolder picks the holder from that type. onBindViewHolder hands non-header
 * rows to LicenseViewHolder.bind, which either builds the text from string resources by license
 * type or copies an asset file's contents.
 */
package jp.quatenex.linemanga.android.license;

import android.content.Context;
import android.content.res.AssetManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.setting.AppConfig;

public class LicenseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Position order is display order, and index 0 is always the header row, because the
     * constructor adds it first and nothing else changes the list.
     */
    private final List<License> data = new ArrayList<>();

    /**
     * Kept for the inner view holders, which read string resources and assets through it.
     */
    private Context mContext;

    public LicenseAdapter(Context context) {
        mContext = context;

        License header = new License();
        header.setListHeader(true);
        data.add(header);

        //rawリソースのJSONから、標準的な形式のライセンスを読み込む
        try {
            InputStream input = context.getResources().openRawResource(R.raw.licenses);
            final JsonReader reader = new JsonReader(new InputStreamReader(input, "UTF-8"));
            Gson gson = new Gson();
            // Gson deserializes the whole stream into LicenseList, and its list field supplies the
            // standard entries.
            final LicenseList licenseList = gson.fromJson(reader, LicenseList.class);

            //ファイルのストリームをcloseする。失敗したら返す。
            reader.close();

            // These entries keep whatever license_type the JSON gave, and bind resolves it later.
            data.addAll(licenseList.list);

            //註：assets内のlicenseフォルダのファイルだけを対象とする
            //エラーが出てもクラッシュさせない
            for (String filePath : mContext.getAssets().list("license")) {
                License license = new License();
                license.setLicenseType(License.LicenseType.LICENSE_FROM_FILE.getLicenseId());
                // list returns bare names, so the folder prefix is added back for
                // AssetManager.open; for example "foo.txt" becomes "license/foo.txt". Type id 99
                // routes these rows to bindLicenseFromFile.
                license.setLicenseFileName("license/" + filePath);
                data.add(license);
            }


        } catch (IOException e) {}
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null ;

        // 0 is the header type returned by getItemViewType, and any other value gets a regular
        // license row.
        if (viewType == 0) {
            holder = new LicenseHeaderViewHolder(parent);
        } else {
            holder = new LicenseViewHolder(parent);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // header部分はbindする内容がない
        // それ以外は、bindのサブルーチンの切り替えで処理する
        if (holder instanceof LicenseViewHolder) {
            ((LicenseViewHolder)holder).bind(data.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {
        int type = 0;
        // Only the flag decides the type, so just the row added as the header gets 0.
        if (data.get(position).isListHeader())
            type = 0;
        else
            type = 1;
        return type;
    }

    public class LicenseHeaderViewHolder extends RecyclerView.ViewHolder {

        @InjectView(jp.quatenex.linemanga.android.R.id.header)
        TextView header;

        public LicenseHeaderViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_license_header, parent, false));
            // Binds the @InjectView fields from the inflated row. It must run after super, which
            // sets itemView.
            ButterKnife.inject(this, itemView);
        }
    }

    public class LicenseViewHolder extends RecyclerView.ViewHolder {

        @InjectView(jp.quatenex.linemanga.android.R.id.content)
        TextView content;

        public LicenseViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_license, parent, false));
            ButterKnife.inject(this, itemView);
        }

        public void bind(License data) {
            License.LicenseType type = License.LicenseType.valueOf(data.getLicenseType());

            switch (type) {
                case LICENSE_APACHE:
                    bindApacheLicense(data);
                    break;
                case LICENSE_EPL:
                    bindEPLLicense(data);
                    break;
                case LICENSE_MIT:
                    bindMITLicense(data);
                    break;
                case LICENSE_NONE:
                    bindNoneLicense(data);
                    break;
                case LICENSE_FROM_FILE:
                    bindLicenseFromFile(data);
                    break;
            }
        }

        private void bindApacheLicense(License license) {
            String str = mContext.getString(R.string.license_common_header, license.getName(), license.getUrl());
            str += TextUtils.isEmpty(license.getCopyright()) ? "" : mContext.getString(R.string.license_copyright, license.getCopyright());
            str += mContext.getString(R.string.license_apache_body);
            str += TextUtils.isEmpty(license.getExtra()) ? "" : mContext.getString(R.string.license_extra, license.getExtra());

            content.setText(str);
        }

        private void bindEPLLicense(License license) {
            String str = mContext.getString(R.string.license_common_header, license.getName(), license.getUrl());
            str += TextUtils.isEmpty(license.getCopyright()) ? "" : mContext.getString(R.string.license_copyright, license.getCopyright());
            str += mContext.getString(R.string.license_epl_body);
            str += TextUtils.isEmpty(license.getExtra()) ? "" : mContext.getString(R.string.license_extra, license.getExtra());

            content.setText(str);
        }

        private void bindNoneLicense(License license) {
            String str = mContext.getString(R.string.license_common_header, license.getName(), license.getUrl());
            str += TextUtils.isEmpty(license.getCopyright()) ? "" : mContext.getString(R.string.license_copyright, license.getCopyright());
            str += TextUtils.isEmpty(license.getExtra()) ? "" : mContext.getString(R.string.license_extra, license.getExtra());

            content.setText(str);
        }

        private void bindMITLicense(License license) {
            String str = mContext.getString(R.string.license_common_header, license.getName(), license.getUrl());
            str += mContext.getString(R.string.license_mit_title);
            str += TextUtils.isEmpty(license.getCopyright()) ? "" : mContext.getString(R.string.license_copyright, license.getCopyright());
            str += mContext.getString(R.string.license_mit_body);
            str += TextUtils.isEmpty(license.getExtra()) ? "" : mContext.getString(R.string.license_extra, license.getExtra());

            content.setText(str);
        }

        private void bindLicenseFromFile(License license) {

            // Guards against entries of other types, since this method reads only licenseFileName.
            if (license.getLicenseType() != License.LicenseType.LICENSE_FROM_FILE.getLicenseId())
                return;

            String path = license.getLicenseFileName();

            if (TextUtils.isEmpty(path))
                return;

            AssetManager assetManage = mContext.getAssets();

            InputStream inputStream = null;
            ByteArrayOutputStream stream = null;
            try{
                inputStream = assetManage.open(path);
                stream = new ByteArrayOutputStream();
                int c;
                // Copies the asset one byte at a time. toString then decodes the bytes with the
                // platform default charset.
                while((c = inputStream.read()) != -1){
                    stream.write(c);
                }
                content.setText(stream.toString());
            } catch (IOException ex) {
                // If reading fails, the row's text is not updated. The trace is printed only when
                // AppConfig.debugEnabled is set.
                if (AppConfig.debugEnabled) {
                    ex.printStackTrace();
                }
            } finally {
                // Each stream is closed in its own try, so a failure while closing one does not
                // skip closing the other.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        if (AppConfig.debugEnabled) {
                            e.printStackTrace();
                        }
                    }
                }
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        if (AppConfig.debugEnabled) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
