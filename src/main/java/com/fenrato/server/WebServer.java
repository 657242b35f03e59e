/*
 * Serves files packaged in the app's assets over HTTP on port 18082. GET requests are answered,
 * and everything else gets a 404 page. serve turns the request path into an asset name, picks a
 * content type from the extension and hands off to cgiReadFile, which streams images and audio and
 * reads other files as text. HTML text passes line by line through replaceMatchValue, cgiGetParams
 * and cgiCall, which swap each ~%Name(args)%~ token for a value from one of the get methods. The
 * only shared state is the asset manager.
 */
package com.fenrato.server;

import android.content.res.AssetManager;
import android.text.TextUtils;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebServer extends NanoHTTPD {
    /**
     * Content types that serve picks by extension; cgiReadFile streams the image, icon and audio
     * types as raw bytes and treats every other type as text.
     */
    public static final String
            MIME_PLAINTEXT = "text/plain",
            MIME_HTML = "text/html",
            MIME_JS = "application/javascript",
            MIME_CSS = "text/css",
            MIME_PNG = "image/png",
            MIME_JPEG = "image/jpeg",
            MIME_ICO = "image/vnd.microsoft.icon",
            MIME_XML = "text/xml",
            MIME_JSON ="application/json",
            MIME_MP3 = "audio/mpeg",
            MIME_MP4 = "video/mp4",
            MIME_OGG = "audio/ogg",
            MIME_DEFAULT_BINARY = "application/octet-stream",
            EN_CONTENT_TYPE_MULT_DATA = "multipart/form-data",
            EN_CONTENT_TYPE_DEFAUL = "application/x-www-form-urlencoded";
    /**
     * Source of every served file; names are asset-relative, with leading slashes removed by
     * serve.
     */
    private AssetManager assets;
    public WebServer(AssetManager assets) throws IOException
    {
        // Only configures the port; NanoHTTPD begins accepting connections once start() is called.
        super(18082);
        this.assets = assets;
    }

    @Override
    public Response serve(IHTTPSession session) {
        Response response = null;
        Method method = session.getMethod();
        // Logs each requested path to standard output.
        System.out.println("session.getUri()"+session.getUri());

        String uri = session.getUri();
        // The site root serves index.html.
        if(uri.equals("/"))
            uri = "/index.html";
        if (Method.GET.equals(method)) {
            // Asset names have no leading slash, so "/css/a.css" becomes "css/a.css" and "//x.png"
            // becomes "x.png".
            String staticUri = StringStartTrim(uri, "/");
            if (staticUri != null) {
                // Matching uses contains rather than the suffix, so the order matters: ".json" is
                // tested before ".js" because "data.json" also contains ".js", and ".htm" already
                // covers ".html". A name such as "a.png.txt" is still served as PNG.
                if (staticUri.contains(".json")) {
                    response = cgiReadFile(staticUri, MIME_JSON);
                } else if (staticUri.contains(".js")) {
                    response = cgiReadFile(staticUri, MIME_JS);
                } else if (staticUri.contains(".css")) {
                    response = cgiReadFile(staticUri, MIME_CSS);
                } else if (staticUri.contains(".htm") || staticUri.contains(".html")) {
                    response = cgiReadFile(staticUri, MIME_HTML);
                } else if (staticUri.contains(".png")) {
                    response = cgiReadFile(staticUri, MIME_PNG);
                } else if (staticUri.contains(".mp3")) {
                    response = cgiReadFile(staticUri, MIME_MP3);
                } else if (staticUri.contains(".xml")) {
                    response = cgiReadFile(staticUri, MIME_XML);
                } else if (staticUri.contains(".ogg")) {
                    response = cgiReadFile(staticUri, MIME_OGG);
                } else if (staticUri.contains(".ico")) {
                    response = cgiReadFile(staticUri, MIME_ICO);
                } else if (staticUri.contains(".jpg") || staticUri.contains(".jpeg")) {
                    response = cgiReadFile(staticUri, MIME_JPEG);
                } else {
                    // 默认使用 GET 方式读取文件
                    response = cgiReadFile(staticUri, MIME_HTML);
                }
            } else {
                return response404(uri);
            }
        }
        // Non-GET methods leave response null and end here with a 404.
        if (response == null)
            return response404(uri);
        return response;
    }

    /**
     * htmlEncode makes the path show as text in the page; a null uri prints as "null".
     */
    public Response response404(String uri)
    {
        StringBuilder sb = new StringBuilder();
        String target = "Sorry, Can't Found " + TextUtils.htmlEncode(String.valueOf(uri)) + " !";
        sb.append("<!DOCTYPE html><html><body>").append(target).append("</body></html>\n");
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_HTML, sb.toString());
    }

    /**
     * Removes the longest leading run of characters that belong to startstr, treating startstr as
     * a set of characters rather than as a whole prefix. Null or empty arguments return src
     * unchanged. Example: src "//a/b" with "/" builds the pattern "[/]*+", lookingAt matches the
     * first two characters, and "a/b" is returned.
     */
    public static String StringStartTrim(String src, String startstr)
    {
        if(src==null||src.length()==0||startstr==null||startstr.length()==0)
            return src;
        String patternstr="["+startstr+"]*+";
        Pattern pattern=Pattern.compile(patternstr,Pattern.CASE_INSENSITIVE);
        Matcher matcher=pattern.matcher(src);
        // lookingAt anchors at the start without needing the whole string to match; zero leading
        // matches leave src as it is.
        if (matcher.lookingAt()) {
            src=src.substring(matcher.end());
        }
        return src;
    }

    /**
     * Same 404 page as response404 but without naming the file, used when an asset cannot be
     * opened or read.
     */
    public Response responseError()
    {
        StringBuilder sb = new StringBuilder();
        String target = "Sorry, Can't Found file !";
        sb.append("<!DOCTYPE html><html><body>").append(target).append("</body></html>\n");
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_HTML, sb.toString());
    }

    /**
     * Images, icons and audio are sent as a chunked stream straight from the asset, and the
     * response takes over the open stream. Everything else is read fully into a string so its
     * length is known. A missing or unreadable asset yields responseError instead of an exception.
     */
    public Response cgiReadFile(String target, String mimeType)
    {
        Response response = null;
        if(mimeType.equals(MIME_JPEG) || mimeType.equals(MIME_PNG) || mimeType.equals(MIME_OGG) || mimeType.equals(MIME_ICO) || mimeType.equals(MIME_MP3)) {
            InputStream fileStream = null;
            try {
                fileStream = assets.open(target);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (fileStream == null)
                return responseError();
            response = newChunkedResponse(Response.Status.OK, mimeType, fileStream);
        }
        else
        {
            // readFile returns null on any failure; an empty file gives an empty body with status
            // 200.
            StringBuilder sb = readFile(target);
            if (sb == null)
                return responseError();
            response = newFixedLengthResponse(Response.Status.OK, mimeType, sb.toString());
        }

        return response;
    }

    /**
     * Reads the asset as text in the platform default charset and rewrites each line ending as a
     * single "\n", so non-empty output always ends with a newline. Only HTML lines holding both
     * markers go through template substitution. Any exception is printed and turns into null, and
     * the stream is closed in finally on both paths.
     */
    private StringBuilder readFile(String target)
    {
        try {
            boolean isHtml = false;
            InputStream inputStream = null;
            BufferedReader bufferedReader = null;
            StringBuilder sb = new StringBuilder("");
            if(target.contains(".html") || target.contains(".htm"))
                isHtml = true;
            try{
                inputStream = assets.open(target);
                if (inputStream != null) {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    bufferedReader = new BufferedReader(inputStreamReader);
                    String receiveString = "";
                    while ( (receiveString = bufferedReader.readLine()) != null)
                    {
                        if(isHtml) {
                            if (receiveString.contains("~%") && receiveString.contains("%~"))
                                sb.append(replaceMatchValue(receiveString) + "\n");
                            else
                                sb.append(receiveString+"\n");
                        }
                        else
                            sb.append(receiveString+"\n");

                    }
                    return sb;
                }
            }catch (Exception e)
            {
                e.printStackTrace();
            }finally {
                if (inputStream != null)
                    inputStream.close();
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Replaces template tokens one per pass. Each pass cuts from the first "~%" through the first
     * "%~" and replaces every copy of that exact token with its computed value. At most four
     * passes run, so a fifth distinct token on one line stays in the output. Example: "Port
     * ~%GetPostResult()%~" becomes "Port 5060".
     */
    public String replaceMatchValue(String receiveString)
    {
        String cgiParams = "";
        if(receiveString==null) return "";
        int loopcnt = 0;
        while (receiveString.contains("~%") && receiveString.contains("%~"))
        {
            loopcnt ++;
            String cgiOneItem = receiveString.substring(receiveString.indexOf("~%"), receiveString.indexOf("%~")+2);
            cgiParams = cgiGetParams(cgiOneItem );
            receiveString = receiveString.replace(cgiOneItem, cgiParams);
            if(loopcnt > 3)
                break;
        }

        return receiveString;
    }

    /**
     * Splits a token into a name and arguments. The name lies between "~%" and the first "(", and
     * the arguments lie between the first "(" and the first ")", split on commas and trimmed. The
     * list starts with the name, so "~%GetOutTime( a, b )%~" becomes [GetOutTime, a, b], and empty
     * parentheses add one empty argument. A token without both parentheses resolves to an empty
     * string.
     */
    public String cgiGetParams(String aliasParams)
    {
        String cgiParams = "";
        String cgiFun = "";
        List<String> paramList = new ArrayList<>();
        if(aliasParams == null) return cgiParams;
        if(!aliasParams.contains("(")) return cgiParams;
        if(!aliasParams.contains(")")) return cgiParams;

        cgiFun = aliasParams.substring(aliasParams.indexOf("~%") + 2, aliasParams.indexOf("("));
        cgiFun = cgiFun.trim();

        if(cgiFun==null) return cgiParams;
        paramList.add(cgiFun);

        String params1 = aliasParams.substring(aliasParams.indexOf("(")+1,aliasParams.indexOf(")"));
        if(params1 == null)
        {}
        else if(params1.contains(",")) {
            String[] paramStrs = params1.split("\\,");
            for (int i = 0; i < paramStrs.length; i++)
                paramList.add(paramStrs[i].trim());
        }
        else
            paramList.add(params1.trim());

        cgiParams = cgiCall(paramList);
        return cgiParams;
    }

    /**
     * Dispatches on the first element by exact, case-sensitive name. GetGlobal, unknown names and
     * an empty list yield an empty string, so their token is removed from the page.
     */
    public String cgiCall(List<String> params)
    {
        String rtValue = "";
        if(params==null || params.size()==0) return rtValue;
        if(params.get(0).equals("GetGlobal")) return rtValue;
        else if(params.get(0).equals("GetOutTime"))
        {
            rtValue = getOutTime(params);
        }
        else if(params.get(0).equals("GetPostResult"))
        {
            rtValue = getPostResult(params);
        }
        else if(params.get(0).equals("GetHttpsPrivateKey"))
        {
            rtValue = getHttpsPrivateKey(params);
        }
        else if(params.get(0).equals("GetHttpsCertificate"))
        {
            rtValue = getHttpsCertificate(params);
        }
        else if(params.get(0).equals("GetDhcpOpt66"))
        {
            rtValue = getDhcpOpt66(params);
        }
        else if(params.get(0).equals("GetDhcpOpt43"))
        {
            rtValue = getDhcpOpt43(params);
        }
        else if(params.get(0).equals("GetDhcpClient"))
        {
            rtValue = getDhcpClient(params);
        }
        else if(params.get(0).equals("GetRegState"))
        {
            rtValue = getRegState(params);
        }
        else if(params.get(0).equals("GetRegCode"))
        {
            rtValue = getRegCode(params);
        }
        else if(params.get(0).equals("GetProductModel"))
        {
            rtValue = getProductModel(params);
        }
        else if(params.get(0).equals("GetBootVer"))
        {
            rtValue = getBootVer(params);
        }
        else if(params.get(0).equals("GetSystemTime"))
        {
            rtValue = getSystemTime(params);
        }
        else if(params.get(0).equals("GetFirmwareVer"))
        {
            rtValue = getFirmwareVer(params);
        }
        else if(params.get(0).equals("GetWanInfo"))
        {
            rtValue = getWanInfo(params);
        }
        else if(params.get(0).equals("GetLangName"))
        {
            rtValue = getLangName(params);
        }
        else if(params.get(0).equals("CGI_GetErrPwdFlag"))
        {
            rtValue = getErrPwdFlag(params);
        }
        else if(params.get(0).equals("CGI_GetDumpState"))
        {
            rtValue = getDumpState(params);
        }
        else if(params.get(0).equals("CGI_AccessFile"))
        {
            rtValue = getAccessFile(params);
        }
        return rtValue;
    }
    //获取日期
    public String getSystemTime(List<String> params)
    {
        String rtValue = "";
        // Uses the device's default time zone; a new formatter per call keeps concurrent requests
        // from sharing one SimpleDateFormat.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date now = new Date(System.currentTimeMillis());
        rtValue = formatter.format(now);
        return rtValue;
    }
    /**
     * Returns an empty string whatever the arguments, so its token vanishes from the page.
     */
    public String getErrPwdFlag(List<String> params)
    {
        String rtValue = "";

        return rtValue;
    }
    public String getDumpState(List<String> params)
    {
        String rtValue = "";

        return rtValue;
    }
    public String getAccessFile(List<String> params)
    {
        String rtValue = "";

        return rtValue;
    }
    public String getLangName(List<String> params)
    {
        String rtValue = "";

        return rtValue;
    }
    public String getWanInfo(List<String> params)
    {
        String rtValue = "";

        return rtValue;
    }
    public String getFirmwareVer(List<String> params)
    {
        String rtValue = "";

        return rtValue;
    }
    public String getBootVer(List<String> params)
    {
        String rtValue = "";

        return rtValue;
    }
    public String getProductModel(List<String> params)
    {
        String rtValue = "";

        return rtValue;
    }
    public String getRegCode(List<String> params)
    {
        String rtValue = "";

        return rtValue;
    }
    public String getRegState(List<String> params)
    {
        String rtValue = "";

        return rtValue;
    }
    public String getDhcpClient(List<String> params)
    {
        String rtValue = "";

        return rtValue;
    }
    public String getDhcpOpt43(List<String> params)
    {
        String rtValue = "";

        return rtValue;
    }
    public String getDhcpOpt66(List<String> params)
    {
        String rtValue = "";

        return rtValue;
    }
    /**
     * Like the handlers above, returns an empty string.
     */
    public String getHttpsCertificate(List<String> params)
    {
        String rtValue = "";

        return rtValue;
    }
    public String getHttpsPrivateKey(List<String> params)
    {
        String rtValue = "";

        return rtValue;
    }
    public String getPostResult(List<String> params)
    {
        // Returns the fixed text "5060" regardless of the arguments.
        String rtValue = "5060";

        return rtValue;
    }
    public String getOutTime(List<String> params)
    {
        // Returns the fixed text "1830" regardless of the arguments.
        String rtValue = "1830";

        return rtValue;
    }
}
