/*
 * Finds where the config file for a ConfigType lives on disk. getPathByFileName first makes sure
 * an asset copy exists in the files directory, then asks SqbaHelper to update versions. Depending
 * on whether local files are in use, it reports either that copy or the downloaded file under
 * sqba_files/Resources.
 */
package com.torromex.rupee.controller.core;

import android.content.Context;

import com.torromex.rupee.helpers.FileHelper;
import com.torromex.rupee.helpers.SqbaHelper;
import com.torromex.rupee.model.Block;
import com.torromex.rupee.model.socialCore.Callback;

import java.io.File;
import java.io.IOException;

public final class ConfigLoader {
    private static final String SQBA_FILES_PREFIX = "/sqba_files/Resources/";

    //configs
    public static String getConfigPath(ConfigType configType) {
        // For Game this gives <files dir>/sqba_files/Resources/defaults-sqbd.json.
        return ClickerCoreApplication.getContext().getFilesDir().toString() + SQBA_FILES_PREFIX + configType.path();
    }

    void getPathByFileName(final ConfigType configType, Block<String> callback) {
        final String filename = configType.path();
        final Context context = ClickerCoreApplication.getContext();
        final File fileConfig = new File(context.getFilesDir(), filename);

        //Для начала проверим, что нужный нам файл вообще существует
        if (!fileConfig.exists()) {
            //Нет такого файла! Ищем в assets
            try {
                //ищем в assets, если находим - переносим
                CreateFileIfNotExist(fileConfig.getName(), fileConfig, context);
            } catch (IOException e) {
                // A failed first copy is only logged here; the local-files branch below tries
                // again and then reports the failure.
                e.printStackTrace();
            }
        }

        SqbaHelper.getInstanse().updateVersions(new Callback() {
            @Override
            public void onSuccess() {
                // In local mode the result is the copy in the files directory, copied from assets
                // again if it is still missing.
                if (SqbaHelper.getInstanse().isUsingLocalFiles()) {
                    try {
                        CreateFileIfNotExist(filename, fileConfig, context);
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (callback!=null) callback.onFail(e);
                        return;
                    }
                    if (callback!=null) callback.onSuccess(fileConfig.getAbsolutePath());
                }
                else {
                    // The leading slash does not make this an absolute path: File resolves it
                    // under the files directory, so it names the same file as getConfigPath.
                    File downloadedConfig = new File(context.getFilesDir(), SQBA_FILES_PREFIX + filename);

                    if (downloadedConfig.exists()){
                        if (callback!=null) callback.onSuccess(getConfigPath(configType));
                    }
                    else {
                        // A missing download fails with an Exception that carries no message.
                        if (callback!=null) callback.onFail(new Exception());
                    }
                }
            }

            @Override
            public void onFail(Exception reason) {
                if (callback!=null) callback.onFail(reason);
            }
        });
    }

    public void removeFileConfig(String fileName){
        File file = new File(ClickerCoreApplication.getContext().getFilesDir(), fileName);
        // The delete result is ignored; for a missing file it simply returns false.
        file.delete();
    }


    private boolean CreateFileIfNotExist(String filename, File file, Context context) throws IOException {
        // Returns false without copying when the file already exists, so an existing copy is never
        // overwritten from assets.
        if (file.exists()) return false;

        FileHelper.CopyFileFromAssets(filename, file, context);
        return true;
    }
}
