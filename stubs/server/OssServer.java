// Stand-in for Aliyun OSS: takes the SDK's resumable (multipart) upload on path-style URLs
// (/bucket/key), keeps the uploaded bytes and serves them back at the Location it returns.
// Runs by itself: OssServer [port].
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class OssServer extends LoopbackServer {
    private static final String XML = "application/xml";

    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

    private static class Upload {
        final String path;
        final Map<Integer, byte[]> parts = new ConcurrentSkipListMap<>();

        Upload(String path) {
            this.path = path;
        }
    }

    public OssServer(int port) throws IOException {
        super(port);
    }

    /**
     * Answers every request without checking its signature, while OSS rejects an unsigned or
     * wrongly signed request to a private bucket.
     */
    @Override
    protected Response handle(Request request) {
        String uploadId = request.query.get("uploadId");
        if (request.method.equals("POST") && request.query.containsKey("uploads")) {
            uploadId = UUID.randomUUID().toString().replace("-", "");
            uploads.put(uploadId, new Upload(request.path));
            return xml(200, "InitiateMultipartUploadResult", names(request.path) + "<UploadId>" + uploadId + "</UploadId>");
        }
        if (uploadId != null) {
            Upload upload = uploads.get(uploadId);
            if (upload == null) {
                return error(404, "NoSuchUpload", "The specified upload does not exist.");
            }
            switch (request.method) {
                case "PUT":
                    upload.parts.put(Integer.valueOf(request.query.get("partNumber")), request.body);
                    Response stored = new Response(200, XML, new byte[0]);
                    stored.headers.put("ETag", etag(request.body));
                    return stored;
                case "GET":
                    StringBuilder parts = new StringBuilder(names(upload.path) + "<UploadId>" + uploadId + "</UploadId><IsTruncated>false</IsTruncated>");
                    // Every part gets the same fixed LastModified, while OSS reports when each
                    // part was uploaded.
                    upload.parts.forEach((number, bytes) -> parts.append("<Part><PartNumber>").append(number)
                            .append("</PartNumber><LastModified>2000-01-01T00:00:00.000Z</LastModified><ETag>").append(etag(bytes))
                            .append("</ETag><Size>").append(bytes.length).append("</Size></Part>"));
                    return xml(200, "ListPartsResult", parts.toString());
                // Ignores the part list in the request body and joins all uploaded parts in number
                // order, while OSS builds the object only from the listed parts.
                case "POST":
                    ByteArrayOutputStream object = new ByteArrayOutputStream();
                    upload.parts.values().forEach(object::writeBytes);
                    objects.put(upload.path, object.toByteArray());
                    uploads.remove(uploadId);
                    // The ETag is the MD5 of the whole object, while OSS gives a multipart object
                    // an ETag that is not its content MD5.
                    return xml(200, "CompleteMultipartUploadResult", "<Location>" + url() + upload.path + "</Location>"
                            + names(upload.path) + "<ETag>" + etag(object.toByteArray()) + "</ETag>");
                default:
            }
        }
        if (request.method.equals("GET") && objects.containsKey(request.path)) {
            return new Response(200, "application/octet-stream", objects.get(request.path));
        }
        return error(404, "NoSuchKey", "The specified key does not exist.");
    }

    /** The bucket and key elements of a path /bucket/key. */
    private static String names(String path) {
        int slash = path.indexOf('/', 1);
        return "<Bucket>" + decode(path.substring(1, slash)) + "</Bucket><Key>" + escape(decode(path.substring(slash + 1))) + "</Key>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String etag(byte[] bytes) {
        try {
            return "\"" + String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes))) + "\"";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Response xml(int status, String root, String content) {
        return new Response(status, XML, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + ">" + content + "</" + root + ">");
    }

    private static Response error(int status, String code, String message) {
        return xml(status, "Error", "<Code>" + code + "</Code><Message>" + message + "</Message><RequestId>"
                + UUID.randomUUID() + "</RequestId><HostId>127.0.0.1</HostId>");
    }

    public static void main(String[] args) throws Exception {
        OssServer server = new OssServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("OSS stand-in at " + server.url());
        Thread.currentThread().join();
    }
}
