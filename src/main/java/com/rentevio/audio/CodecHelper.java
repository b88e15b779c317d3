/*
 * Picks a device codec for a media type by walking MediaCodecList and logs what each codec
 * supports. findEncoder and findDecoder share one search, differing only in whether encoders or
 * decoders are kept. Both prefer names starting with "OMX" (narrowed to "OMX.Intel" for video when
 * flag 0x40 is set) and return null when no name matches. logProfileLevels prints a codec's
 * profile and level pairs, turning AVC and AAC constants into readable text through the private
 * name helpers.
 */
package com.rentevio.audio;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

public class CodecHelper {
    private static final String TAG = "CodecHelper";

    /**
     * 根据mimeType查找可用的编码器
     *
     * @param mimeType 例如：video/avc audio/mp4a-latm
     * @return null：查找失败
     */
    public static MediaCodecInfo findEncoder(String mimeType) {
        // DeviceInfo.getFlags() supplies the device flag bits; only 0x40 is tested, and only for
        // video types.
        int flags = DeviceInfo.getFlags();
        String codecNamePrefix = "OMX";
        // 标志位0x40时视频只选用Intel的编解码器
        if (mimeType.startsWith("video") && (flags & 0x40) > 0) {
            codecNamePrefix = "OMX.Intel";
        }

        Log.i(TAG, String.format("Find encoder for mimeType : %s", mimeType));
        MediaCodecInfo bestCodec = null;
        // 编解码器个数
        final int codecCount = MediaCodecList.getCodecCount();
        // Codecs are scanned in list order, and the first encoder listing the exact type with a
        // matching name prefix wins. Later matches are still logged but never replace it. The type
        // test is a case-sensitive equals, so "audio/MP4A-LATM" would not match "audio/mp4a-latm".
        for (int i = 0; i < codecCount; ++i) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }
            // 该编码器的支持的媒体类型
            String[] supportedTypes = info.getSupportedTypes();
            for (String type : supportedTypes) {
                if (type.equals(mimeType)) {
                    Log.d(TAG, String.format("Codec : %s", info.getName()));
                    // A codec whose name lacks the prefix is never chosen, even if it is the only
                    // one supporting the type; then null is returned.
                    if (bestCodec == null && info.getName().startsWith(codecNamePrefix)) {
                        bestCodec = info;
                    }
                }
            }
        }
        if (bestCodec == null) {
            Log.w(TAG, "没有找到mimeTyp=" + mimeType + "的编码器");
        } else {
            Log.i(TAG, "Using codec : " + bestCodec.getName());
        }
        return bestCodec;
    }

    /**
     * 根据mimeType查找可用的解码器
     *
     * @param mimeType 例如：video/avc audio/mp4a-latm
     * @return null：查找失败
     */
    public static MediaCodecInfo findDecoder(String mimeType) {
        // Same search as findEncoder, except encoders are skipped so only decoders are candidates.
        int flags = DeviceInfo.getFlags();
        String codecNamePrefix = "OMX";
        // 标志位0x40时视频只选用Intel的编解码器
        if (mimeType.startsWith("video") && (flags & 0x40) > 0) {
            codecNamePrefix = "OMX.Intel";
        }

        Log.i(TAG, String.format("Find decoder for mimeType : %s", mimeType));
        MediaCodecInfo bestCodec = null;
        // 编解码器个数
        final int codecCount = MediaCodecList.getCodecCount();
        for (int i = 0; i < codecCount; ++i) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (info.isEncoder()) {
                continue;
            }
            // 该解码器的支持的媒体类型
            String[] supportedTypes = info.getSupportedTypes();
            for (String type : supportedTypes) {
                if (type.equals(mimeType)) {
                    Log.d(TAG, String.format("Codec : %s", info.getName()));
                    // As in findEncoder, only the first decoder with the prefix is kept, and a
                    // prefix mismatch leads to null.
                    if (bestCodec == null && info.getName().startsWith(codecNamePrefix)) {
                        bestCodec = info;
                    }
                }
            }
        }
        if (bestCodec == null) {
            Log.w(TAG, "没有找到mimeTyp=" + mimeType + "的解码器");
        } else {
            Log.i(TAG, "Using codec : " + bestCodec.getName());
        }
        return bestCodec;
    }

    /**
     * 输出Codec的profile level信息
     *
     * @param mimeType 例如：video/avc audio/mp4a-latm
     */
    public static void logProfileLevels(MediaCodecInfo codec, String mimeType) {
        // getCapabilitiesForType throws IllegalArgumentException if the codec does not support the
        // type, so pass a codec found for that same type. AVC logs named profile and level, AAC a
        // named profile with a numeric level, and any other type raw numbers.
        Log.d(TAG, String.format("List supported profile levels for [codec : %s mimeType : %s]", codec.getName(), mimeType));

        MediaCodecInfo.CodecCapabilities cap = codec.getCapabilitiesForType(mimeType);
        for (int i = 0; i < cap.profileLevels.length; ++i) {
            int profile = cap.profileLevels[i].profile;
            int level = cap.profileLevels[i].level;
            if (mimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                Log.d(TAG, String.format("profile : %s level : %s", avcProfileName(profile), avcLevelName(level)));
            } else if (mimeType.equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {
                Log.d(TAG, String.format("profile : %s level : %d", aacProfileName(profile), level));
            } else {
                Log.d(TAG, String.format("profile : %d level : %d", profile, level));
            }
        }
    }

    /**
     * 获取AAC profile名称
     */
    private static String aacProfileName(int profile) {
        // Each of the ten listed AAC profiles maps to an empty name, so the result is just the
        // number in parentheses; any other value gives "???" before it.
        String name;
        switch (profile) {
            case MediaCodecInfo.CodecProfileLevel.AACObjectMain:
            case MediaCodecInfo.CodecProfileLevel.AACObjectLC:
            case MediaCodecInfo.CodecProfileLevel.AACObjectSSR:
            case MediaCodecInfo.CodecProfileLevel.AACObjectLTP:
            case MediaCodecInfo.CodecProfileLevel.AACObjectHE:
            case MediaCodecInfo.CodecProfileLevel.AACObjectScalable:
            case MediaCodecInfo.CodecProfileLevel.AACObjectERLC:
            case MediaCodecInfo.CodecProfileLevel.AACObjectLD:
            case MediaCodecInfo.CodecProfileLevel.AACObjectHE_PS:
            case MediaCodecInfo.CodecProfileLevel.AACObjectELD:
                name = "";
                break;
            default:
                name = "???";
        }
        return name + "(" + profile + ")";
    }

    /**
     * 获取AVC profile名称
     */
    private static String avcProfileName(int profile) {
        // Seven AVC profiles are named; e.g. AVCProfileBaseline (1) gives "AVCProfileBaseline(1)",
        // and an unlisted value v gives "???(v)".
        String name = "";
        switch (profile) {
            case MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline:
                name = "AVCProfileBaseline";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCProfileExtended:
                name = "AVCProfileExtended";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh:
                name = "AVCProfileHigh";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10:
                name = "AVCProfileHigh10";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422:
                name = "AVCProfileHigh422";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444:
                name = "AVCProfileHigh444";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCProfileMain:
                name = "AVCProfileMain";
                break;
            default:
                name = "???";
        }
        return name + "(" + profile + ")";
    }

    /**
     * 获取AVC级别名称
     */
    private static String avcLevelName(int level) {
        // Sixteen levels, from AVCLevel1 to AVCLevel51, are named. Any higher or unknown level
        // gives "???" followed by its number in parentheses.
        String name = "";
        switch (level) {
            case MediaCodecInfo.CodecProfileLevel.AVCLevel1:
                name = "AVCLevel1";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel1b:
                name = "AVCLevel1b";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel11:
                name = "AVCLevel11";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel12:
                name = "AVCLevel12";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel13:
                name = "AVCLevel13";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel2:
                name = "AVCLevel2";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel21:
                name = "AVCLevel21";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel22:
                name = "AVCLevel22";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel3:
                name = "AVCLevel3";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel31:
                name = "AVCLevel31";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel32:
                name = "AVCLevel32";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel4:
                name = "AVCLevel4";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel41:
                name = "AVCLevel41";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel42:
                name = "AVCLevel42";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel5:
                name = "AVCLevel5";
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel51:
                name = "AVCLevel51";
                break;
            default:
                name = "???";
        }
        return name + "(" + level + ")";
    }
}
