package api;

import androidx.collection.ArrayMap;

import java.io.File;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * One call to the API: its request id, URL and optional body (form fields, a file, or raw
 * content). Built fluently by ApiEndpoints and sent by WebClient.
 */
public class ApiRequest
{
    /**
     * The API server every relative URL is resolved against. The System property
     * "joulebug.baseUrl" or setBaseUrl replaces it, e.g. with "http://127.0.0.1:8080/".
     */
    public static final String DEFAULT_BASE_URL = "https://app.example/";
    private static String baseUrl;

    private static final MediaType FORM_TYPE = MediaType.parse("application/x-www-form-urlencoded");

    private final int id;
    private String[] identifiers = new String[0];
    private String url;
    private ArrayMap<String, String> params = new ArrayMap<>();
    private Map<String, File> files;
    private File file;
    private String content;
    private String contentType;
    private boolean active = true;
    private Object owner;

    public ApiRequest(int id)
    {
        this.id = id;
    }

    /**
     * Returns the base URL with a trailing "/".
     */
    public static String getBaseUrl()
    {
        String url = baseUrl != null ? baseUrl : System.getProperty("joulebug.baseUrl", DEFAULT_BASE_URL);
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * Points every request built afterwards at another server; null restores the default.
     */
    public static void setBaseUrl(String url)
    {
        baseUrl = url;
    }

    /**
     * The values this request was built from (token, ids, search text), kept for logging.
     */
    public ApiRequest setIdentifiers(String... identifiers)
    {
        this.identifiers = identifiers;
        return this;
    }

    /**
     * The base URL followed by the parts in order; a null part appears as "null".
     */
    public ApiRequest setUrl(String... parts)
    {
        StringBuilder builder = new StringBuilder(getBaseUrl());
        for(String part : parts)
        {
            builder.append(part);
        }
        url = builder.toString();
        return this;
    }

    /**
     * A complete URL outside the API base.
     */
    public ApiRequest setFullUrl(String url)
    {
        this.url = url;
        return this;
    }

    /**
     * Form fields, and optionally more files keyed by field name.
     */
    public ApiRequest setParams(ArrayMap<String, String> params, Map<String, File> files)
    {
        this.params = params != null ? params : new ArrayMap<String, String>();
        this.files = files;
        return this;
    }

    /**
     * A file sent as the "file" part of a multipart body; null sends none.
     */
    public ApiRequest setFile(File file)
    {
        this.file = file;
        return this;
    }

    /**
     * Raw body content, e.g. JSON, sent instead of the form fields.
     */
    public ApiRequest setBody(String content, String contentType)
    {
        this.content = content;
        this.contentType = contentType;
        return this;
    }

    /**
     * An invalid request is also inactive, so WebClient never sends it.
     */
    public ApiRequest setValid(boolean valid)
    {
        this.active = valid;
        return this;
    }

    public int getId()
    {
        return id;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    /**
     * The listener, or else the screen, that the request answers to.
     */
    public Object getOwner()
    {
        return owner;
    }

    public void setOwner(Object owner)
    {
        this.owner = owner;
    }

    public String getUrl()
    {
        return url;
    }

    public BodyBuilder getBodyBuilder()
    {
        return new BodyBuilder();
    }

    public RawBody getRawBody()
    {
        return new RawBody();
    }

    private boolean hasFiles()
    {
        return (file != null && file.exists()) || (files != null && !files.isEmpty());
    }

    private FormBody buildForm()
    {
        FormBody.Builder form = new FormBody.Builder();
        for(Map.Entry<String, String> entry : params.entrySet())
        {
            if(entry.getValue() != null)
            {
                form.add(entry.getKey(), entry.getValue());
            }
        }
        return form.build();
    }

    /**
     * Makes the OkHttp body: the raw content when set, multipart when a file is attached, else
     * a form of the fields (empty when there are none).
     */
    public class BodyBuilder
    {
        public RequestBody build()
        {
            if(content != null)
            {
                return RequestBody.create(MediaType.parse(contentType), content);
            }
            if(hasFiles())
            {
                MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
                for(Map.Entry<String, String> entry : params.entrySet())
                {
                    if(entry.getValue() != null)
                    {
                        multipart.addFormDataPart(entry.getKey(), entry.getValue());
                    }
                }
                if(file != null && file.exists())
                {
                    multipart.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse(guessType(file)), file));
                }
                if(files != null)
                {
                    for(Map.Entry<String, File> entry : files.entrySet())
                    {
                        File part = entry.getValue();
                        multipart.addFormDataPart(entry.getKey(), part.getName(), RequestBody.create(MediaType.parse(guessType(part)), part));
                    }
                }
                return multipart.build();
            }
            return buildForm();
        }

        private String guessType(File part)
        {
            String name = part.getName().toLowerCase();
            if(name.endsWith(".png"))
            {
                return "image/png";
            }
            return name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
        }
    }

    /**
     * The body as text: the raw content when set, else the URL-encoded form fields.
     */
    public class RawBody
    {
        public MediaType getMediaType()
        {
            return content != null ? MediaType.parse(contentType) : FORM_TYPE;
        }

        public String getContent()
        {
            if(content != null)
            {
                return content;
            }
            okio.Buffer buffer = new okio.Buffer();
            try
            {
                buildForm().writeTo(buffer);
            }
            catch(java.io.IOException e)
            {
                return "";
            }
            return buffer.readUtf8();
        }
    }
}
