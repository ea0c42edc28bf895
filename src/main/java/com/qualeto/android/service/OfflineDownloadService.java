/*
 * Supplies the source-specific steps of offline download: building request parameters, fetching
 * one page of reader-module data, naming the paging parameter and saving the result. The
 * liked-items entry is handled apart from channels. A channel is looked up either by site and
 * category or by the ids sn and fn, depending on a channel type read from the app's manifest
 * meta-data. httpGet tells the two channel kinds apart only by whether createReqParams put
 * obCateId into the parameters.
 */
package com.qualeto.android.service;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.qualeto.android.activity.OfflineDownloadSettingActivity;
import com.qualeto.android.activity.domain.ChannelType;
import com.qualeto.android.activity.domain.Order;
import com.qualeto.android.activity.domain.ProcessItem;
import com.qualeto.android.util.AppConstants;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileArticle;
import com.qualeto.model.domain.mobile.MobileItemInfo;
import com.qualeto.model.domain.mobile.MobileReaderModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

public class OfflineDownloadService extends BaseOfflineDownloadService {
  @Override
  protected Map<String, Object> createReqParams(ProcessItem item) {
    Map<String, Object> httpParams = new HashMap<String, Object>();

    if (OfflineDownloadSettingActivity.MY_LIKES.equals(item)) {
      httpParams.put("type", "LIKED_ITEM");
    } else {
      try {
        // The channel id and type come from the application's meta-data. A missing package becomes
        // an unchecked exception, and an absent or unrecognised type string makes valueOf throw.
        Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
        String qualetoId = metaData.getString(AppConstants.META_QUALETO_ID);
        ChannelType type = ChannelType.valueOf(metaData.getString(AppConstants.META_QUALETO_TYPE));
        if (type == ChannelType.SITE) {
          httpParams.put("obSiteId", qualetoId);
          httpParams.put("obCateId", item.getChannelId());
        } else {
          httpParams.put("sn", qualetoId);
          httpParams.put("fn", item.getChannelId());
        }
      } catch (PackageManager.NameNotFoundException e) {
        throw new RuntimeException(e);
      }
    }
    return httpParams;
  }

  @Override
  protected MobileReaderModule httpGet(Map<String, Object> httpParams, ProcessItem item) throws IOException {
    MobileReaderModule readerModule;
    if (OfflineDownloadSettingActivity.MY_LIKES.equals(item)) {
      JsonNode jsonNode = httpHelper.get("user/article/get", httpParams);
      // Liked items come back as articles, so only their item infos are kept; a missing
      // maxActionTimeInMs becomes -1.
      List<MobileArticle> articles = jacksonMapper.fromJson(jsonNode, new TypeReference<ArrayList<MobileArticle>>() {
      }, "articles");
      List<MobileItemInfo> itemInfos = new ArrayList<MobileItemInfo>();
      for (MobileArticle article : articles) {
        itemInfos.add(article.getItemInfo());
      }
      Long maxActionTimeInMs = jacksonMapper.fromJson(jsonNode, Long.class, "maxActionTimeInMs");
      readerModule = new MobileReaderModule(itemInfos, maxActionTimeInMs == null ? -1L : maxActionTimeInMs.longValue());
    } else {
      // createReqParams puts obCateId only for SITE channels, so its presence identifies the
      // channel type here.
      ChannelType channelType = httpParams.containsKey("obCateId") ? ChannelType.SITE : ChannelType.USER;
      readerModule = httpHelper.get(
          channelType.getReaderModuleUrl(), httpParams,
          new TypeReference<MobileReaderModule>() {
          }, "readerModule");
    }
    return readerModule;
  }

  @Override
  protected String nextPageMarkParam(ProcessItem item) {
    return OfflineDownloadSettingActivity.MY_LIKES.equals(item) ? "m" : "pageMark";
  }

  @Override
  protected void save(MobileReaderModule readerModule, ProcessItem item) throws IOException {
    String folder = "reader_modules";
    // The main entry is saved in a TIME_DESC subfolder and all others directly under
    // reader_modules, each file named after its item.
    if (OfflineDownloadSettingActivity.MAIN.equals(item)) folder += "/" + Order.TIME_DESC;
    String filename = Utils.filePath(folder, item.getName());
    fileHelper.write(readerModule, filename, OfflineDownloadSettingActivity.MY_LIKES.equals(item));
  }
}
