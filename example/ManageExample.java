/*
 * Runs the manage client once against a live service. It takes the endpoint, ak, sk and namespace
 * from args[0] to args[3] and writes a small temporary text file. It then makes the folder,
 * fetches the file into it by its file URI, lists the folder, reads the file and scans it. Each
 * Result is printed and none is checked, so later calls still run after a failed one.
 */
import com.alibaba.media.MediaConfiguration;
import com.alibaba.media.Result;
import com.alibaba.media.manage.FileResource;
import com.alibaba.media.manage.GlobalFileResource;
import com.alibaba.media.manage.impl.DefaultManageClient;

import java.io.File;
import java.io.FileWriter;

import libs.fastjson.com.alibaba.fastjson.JSON;

/**
 * What a caller does: create a folder, fetch a local file into it, list it, read the file's
 * details and scan it. Arguments: the service's address, ak, sk and a namespace.
 */
public class ManageExample {

    public static void main(String[] args) throws Exception {
        // A static field shared by every client, so it is assigned before the client is built.
        MediaConfiguration.MANAGE_ENDPOINT = args[0];
        MediaConfiguration configuration = new MediaConfiguration();
        configuration.setAk(args[1]);
        configuration.setSk(args[2]);
        configuration.setNamespace(args[3]);
        DefaultManageClient client = new DefaultManageClient(configuration);

        File local = File.createTempFile("example", ".txt");
        try (FileWriter writer = new FileWriter(local)) {
            writer.write("hello media");
        }

        print("createDir", client.createDir("/example"));
        print("fetch", client.fetch(local.toURI().toString(), new GlobalFileResource(args[3], "/example", "hello.txt")));
        print("listFiles", client.listFiles("/example", 1, 10));
        print("getFile", client.getFile("/example", "hello.txt"));
        print("scanPorn", client.scanPorn(new FileResource("/example", "hello.txt")));
    }

    private static void print(String call, Result<?> result) {
        System.out.println(call + ": status=" + result.getHttpStatus() + " code=" + result.getCode() + " requestId=" + result.getRequestId() + " message="
                + result.getMessage() + " data=" + JSON.toJSONString(result.getData()));
    }
}
