/*
 * Test application: "exit N" exits with code N and "fail" throws; otherwise it prints each
 * argument as an "arg:" line, then the classpath resource fixture.txt after "etc:".
 */
package com.alvator.v3.stub;

import java.io.InputStream;

/** Application launched by the tests through a jar in lib/. */
public class Fixture {
    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("exit"))
            System.exit(Integer.parseInt(args[1]));
        if (args.length > 0 && args[0].equals("fail"))
            throw new IllegalStateException("fixture failed");
        for (String a : args)
            System.out.println("arg:" + a);
        // The resource is looked up at the classpath root, so it is found only when a folder or
        // jar holding fixture.txt is on the classpath.
        try (InputStream in = Fixture.class.getResourceAsStream("/fixture.txt")) {
            System.out.println("etc:" + new String(in.readAllBytes()));
        }
    }
}
