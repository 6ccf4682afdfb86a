/*
 * Copies a WAR deployment's working files into the real work directory and routes resource I/O
 * through both locations. It acts only when the work context is a WAR deployment and a
 * ServletContext singleton can be found. It builds a WAR-backed repository rooted at /WEB-INF and
 * a file-system repository at the work path, and copies missing files from the first into the
 * second. It then installs a hybrid of the two as the underlying repository. stop() puts the plain
 * file-system repository back.
 */
package com.fr.io;

import com.fr.io.repository.FineFileEntry;
import com.fr.io.repository.HybridResourceRepository;
import com.fr.io.repository.ResourceRepository;
import com.fr.io.repository.base.fs.FSRepositoryFactory;
import com.fr.io.repository.base.fs.FileSystemRepository;
import com.fr.io.repository.base.war.WarRepositoryFactory;
import com.fr.io.utils.ResourceIOUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.module.Activator;
import com.fr.stable.ArrayUtils;
import com.fr.stable.Filter;
import com.fr.stable.StableUtils;
import com.fr.workspace.WorkContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

public class BaseResourceActivator extends Activator {
    @Override
    public void start() {

        ServletContext context = findSingleton(ServletContext.class);
        // Both conditions must hold; otherwise start() does nothing and the current underlying
        // repository stays as it is.
        if (WorkContext.getCurrent().isWarDeploy() && context != null) {

            // 将工作目录转换为基于war包的ServletRepository
            ResourceRepository warRepo = new WarRepositoryFactory(context).produce("WAR", "/WEB-INF");
            // 将真正的工作目录也创建对应的FileSystemRepository
            ResourceRepository localRepo = FSRepositoryFactory.getInstance().produce("LOCAL_ENV", WorkContext.getCurrent().getPath());
            // The copy finishes before the hybrid repository is installed, so the local directory
            // already holds the WAR files once resource I/O is switched over.
            bootstrap(warRepo, localRepo);
            ResourceIOUtils.setUnderlying(new HybridResourceRepository(localRepo, warRepo));

            FineLoggerFactory.getLogger().info("War deploy bootstrap is completed!");

        }
    }

    private void bootstrap(ResourceRepository source, ResourceRepository target) {
        // The filter applies only to top-level entries of the WAR root: the lib and plugins
        // entries are skipped by exact name, while nested entries with those names are still
        // copied by the recursive copy().
        for (FineFileEntry entry : list(source, source.getWorkRoot(), new Filter<FineFileEntry>() {
            @Override
            public boolean accept(FineFileEntry entry) {
                return !entry.getName().equals("lib") && !entry.getName().equals("plugins");
            }
        })) {
            copy(source, target, entry.getName(), entry.isDirectory());
        }
    }

    @SuppressWarnings("all")
    private void copy(ResourceRepository source, ResourceRepository target, String path, boolean dir) {
        // The path is relative and is joined to each repository's own root. For example,
        // "reportlets/a.cpt" is read under /WEB-INF and written under the work path.
        String sourceWorkRoot = source.getWorkRoot(), targetWorkRoot = target.getWorkRoot();
        String sourceFilePath = StableUtils.pathJoin(sourceWorkRoot, path);

        if (dir) {
            // A directory is only walked, never created itself, so an empty directory leads to no
            // write.
            for (FineFileEntry entry : source.listEntry(sourceFilePath)) {
                copy(source, target, StableUtils.pathJoin(path, entry.getName()), entry.isDirectory());
            }
        } else if (!target.exist(StableUtils.pathJoin(targetWorkRoot, path))) {
            InputStream in = source.read(sourceFilePath);
            // A file with no readable stream is skipped silently.
            if (in == null) {
                return;
            }
            try {
                target.write(StableUtils.pathJoin(targetWorkRoot, path), in);
            } finally {
                // The stream is closed even if write throws; a failure to close is logged with its
                // message only.
                try {
                    in.close();
                } catch (IOException e) {
                    FineLoggerFactory.getLogger().error(e.getMessage());
                }
            }
        }
    }

    private FineFileEntry[] list(ResourceRepository source, String path, Filter<FineFileEntry> filter) {

        // A null or empty listing produces an empty array.
        FineFileEntry[] entries = source.listEntry(path);
        List<FineFileEntry> resultLs = new ArrayList<FineFileEntry>();

        if (!ArrayUtils.isEmpty(entries)) {
            for (FineFileEntry entry : entries) {
                if (filter.accept(entry)) {
                    resultLs.add(entry);
                }
            }
        }

        return resultLs.toArray(new FineFileEntry[0]);

    }

    @Override
    public void stop() {
        // This runs whether or not start() replaced the repository.
        ResourceIOUtils.setUnderlying(FileSystemRepository.getSingleton());
    }
}
