/*
 * Selects a SamsungGuide protect screen from up to five candidates tried in order, and offers no
 * background or dialog guide. Candidates 1 to 4 share one layout and differ in the image name;
 * candidate 5 is tried only when the device is listed as an S4 model in the vendor JSON config and
 * the device's others.xml declares the China security policy. Support depends solely on the
 * default launcher package.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.zjlib.permissionguide.R;
import com.zjlib.permissionguide.utils.DeviceUtils;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SamsungGuide extends VendorGuide implements GuideProvider{

    public SamsungGuide(Context context) {
        super(context, "Samsung");
    }

    @Override
    public boolean isSupported(Context context) {
        String defaultHome = DeviceUtils.getDefaultLauncher(context);
        // Exact match against a single launcher package name.
        return defaultHome.equals("com.sec.android.app.launcher");
    }

    @Override
    public GuideItem getBackgroundGuide(Context context) {
        return null;
    }

    @Override
    public GuideItem getProtectGuide(Context context) {
        // Type 1 marks a protect guide; the same item object is reused across candidates and
        // returned for the first hit.
        GuideItem guideItem = new GuideItem(1,brand);
        Intent intent = null;
        intent = protectIntents.get(1);
        // Candidates 1 and 2 use image "samsung_s8", 3 and 4 use "samsung_j5"; each is reached
        // only when every earlier one failed to resolve.
        if (isIntentAvailable(context, intent)) {
            guideItem.intentIndex = 1;
            guideItem.layoutId = R.layout.pg_samsung_guide_common;
            guideItem.imageName = "samsung_s8";
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            guideItem.intent = intent;
            return guideItem;
        } else {
            intent = protectIntents.get(2);
            if (isIntentAvailable(context, intent)) {
                guideItem.intentIndex = 2;
                guideItem.layoutId = R.layout.pg_samsung_guide_common;
                guideItem.imageName = "samsung_s8";
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                guideItem.intent = intent;
                return guideItem;
            } else {
                intent = protectIntents.get(3);
                if (isIntentAvailable(context, intent)) {
                    guideItem.intentIndex = 3;
                    guideItem.layoutId = R.layout.pg_samsung_guide_common;
                    guideItem.imageName = "samsung_j5";
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    guideItem.intent = intent;
                    return guideItem;
                } else {
                    intent = protectIntents.get(4);
                    if (isIntentAvailable(context, intent)) {
                        guideItem.intentIndex = 4;
                        guideItem.layoutId = R.layout.pg_samsung_guide_common;
                        guideItem.imageName = "samsung_j5";
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        guideItem.intent = intent;
                        return guideItem;
                    } else{
                        // Listed S4 models with the China security policy open the security settings fragment.
                        if (isSamsungS4Model(context) && isChinaSecurityPolicy()) {
                            intent = protectIntents.get(5);
                            if (isIntentAvailable(context, intent)) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // The fragment extras name SecuritySettings and pass a one-entry
                                // bundle holding this app's package under "package".
                                intent.putExtra(":settings:show_fragment", "SecuritySettings");
                                Bundle bundle = new Bundle(1);
                                bundle.putString("package", context.getPackageName());
                                intent.putExtra(":settings:show_fragment_args", bundle);
                                // Candidate 5 sets no layout or image, so layoutId stays -1.
                                guideItem.intentIndex = 5;
                                guideItem.intent = intent;
                                return guideItem;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public GuideItem getDialogGuide(Context context) {
        return null;
    }

    /**
     * Walks the vendor JSON path protect, then S4, then model, and returns true when any array
     * entry equals Build.DEVICE exactly; e.g. {"protect":{"S4":{"model":["a","b"]}}} matches a
     * device named "b". A missing key at any level, or a JSON error, yields false.
     */
    private boolean isSamsungS4Model(Context context){
        boolean result = false;
        String model = Build.DEVICE;
        try {
            JSONObject json = getVendorConfig(context, "Samsung");
            if(json != null && json.has("protect")){
                JSONObject protectJson = json.getJSONObject("protect");
                if(protectJson != null && protectJson.has("S4")){
                    JSONObject s4Json = protectJson.getJSONObject("S4");
                    if(s4Json != null && s4Json.has("model")){
                        JSONArray jsonArray = s4Json.getJSONArray("model");
                        if(jsonArray != null){
                            for(int i = 0; i < jsonArray.length(); i++){
                                // Comparison is case-sensitive and against Build.DEVICE, not
                                // Build.MODEL.
                                if(jsonArray.getString(i).equals(model))
                                    return true;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Parses /system/csc/others.xml and returns true when any
     * CscFeature_Common_ConfigLocalSecurityPolicy element's first child has the value
     * "ChinaNalSecurity". A missing file, a parse failure or any other exception returns false.
     */
    public static boolean isChinaSecurityPolicy() {
        boolean result = false;
        NodeList nodeConfigLocalSecurityPolicy;
        try {
            File othersFile = new File("/system/csc/others.xml");
            if (othersFile.exists()) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document document = builder.parse(othersFile);
                Element root = document.getDocumentElement();
                nodeConfigLocalSecurityPolicy = root.getElementsByTagName("CscFeature_Common_ConfigLocalSecurityPolicy");
                if (nodeConfigLocalSecurityPolicy != null) {
                    for (int i = 0; i < nodeConfigLocalSecurityPolicy.getLength(); i++) {
                        Node itemNode = nodeConfigLocalSecurityPolicy.item(i);
                        // Only the first child is checked and the match is exact, so surrounding
                        // whitespace in the text, or an element child whose node value is null,
                        // fails the test.
                        Node child = itemNode.getFirstChild();
                        if (child != null) {
                            if ("ChinaNalSecurity".equals(child.getNodeValue())) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
