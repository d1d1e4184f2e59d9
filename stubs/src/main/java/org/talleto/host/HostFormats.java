package org.talleto.host;

import java.util.List;

/**
 * Server stand-in: the package formats the server knows. A repository of a type without a format
 * of its own is served as generic files.
 */
public class HostFormats {

    public static List<HostFormat> all() {
        return List.of(
                // one format a line
                new org.talleto.host.conan.ConanFormat(),
                new org.talleto.host.npm.NpmFormat(),
                new org.talleto.host.docker.DockerFormat(),
                new org.talleto.host.cocoapods.CocoaPodsFormat(),
                new org.talleto.host.bower.BowerFormat(),
                new org.talleto.host.pypi.PypiFormat(),
                new org.talleto.host.puppet.PuppetFormat(),
                new org.talleto.host.debian.DebianFormat(),
                new org.talleto.host.opkg.OpkgFormat(),
                new org.talleto.host.vagrant.VagrantFormat(),
                new org.talleto.host.nuget.NuGetFormat(),
                () -> "generic");
    }
}
