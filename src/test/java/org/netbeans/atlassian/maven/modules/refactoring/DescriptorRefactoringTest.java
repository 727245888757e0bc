package org.netbeans.atlassian.maven.modules.refactoring;

import java.lang.reflect.Method;
import java.util.Collection;

import org.netbeans.api.project.Project;
import org.netbeans.atlassian.maven.SampleProject;
import org.netbeans.junit.NbTestCase;
import org.netbeans.modules.refactoring.api.RefactoringElement;
import org.netbeans.modules.refactoring.api.RefactoringSession;
import org.netbeans.modules.refactoring.api.RenameRefactoring;
import org.netbeans.modules.refactoring.api.SafeDeleteRefactoring;
import org.netbeans.modules.refactoring.api.WhereUsedQuery;
import org.netbeans.modules.refactoring.spi.RefactoringElementsBag;
import org.openide.filesystems.FileObject;
import org.openide.util.lookup.Lookups;

public class DescriptorRefactoringTest extends NbTestCase {

    private static final String FILTER = "com.example.HelloFilter";

    private Project project;
    private FileObject descriptor;

    public DescriptorRefactoringTest(String name) {
        super(name);
    }

    @Override
    protected void setUp() throws Exception {
        project = SampleProject.open(getWorkDir());
        descriptor = SampleProject.descriptor(project);
    }

    private static RefactoringElementsBag bag(RefactoringSession session) throws Exception {
        Method m = RefactoringSession.class.getDeclaredMethod("getElementsBag");
        m.setAccessible(true);
        return (RefactoringElementsBag) m.invoke(session);
    }

    public void testFindUsagesListsTheClassAttributeValue() throws Exception {
        NbWhereUsedRefactoringPlugin plugin = new NbWhereUsedRefactoringPlugin(new WhereUsedQuery(Lookups.singleton(descriptor)));
        RefactoringSession session = RefactoringSession.create("find");
        plugin.checkAP(project, FILTER, bag(session));
        Collection<RefactoringElement> found = session.getRefactoringElements();
        assertEquals(1, found.size());
        RefactoringElement el = found.iterator().next();
        assertTrue(el.getDisplayText(), el.getDisplayText().contains("servlet-filter class=<b>" + FILTER));
        assertEquals(FILTER, el.getPosition().getText());
        plugin.checkAP(project, "com.example.Missing", bag(session));
        assertEquals(1, session.getRefactoringElements().size());
    }

    public void testRenameRewritesTheAttributeAndUndoRestoresIt() throws Exception {
        String before = descriptor.asText();
        RenameRefactoringPlugin plugin = new RenameRefactoringPlugin(new RenameRefactoring(Lookups.singleton(descriptor)));
        BaseRefactoringElement el = plugin.new APRenameRefactoringElement(FILTER, descriptor, new int[]{0, 0}, "", "com.example.ByeFilter", "servlet-filter>#hello-filter");
        el.performChange();
        assertEquals(before.replace(FILTER, "com.example.ByeFilter"), descriptor.asText());
        el.undoChange();
        assertEquals(before, descriptor.asText());
    }

    public void testSafeDeleteRemovesTheModuleNamingTheClassAndUndoRestoresIt() throws Exception {
        String before = descriptor.asText();
        SafeDeleteRefactoringPlugin plugin = new SafeDeleteRefactoringPlugin(new SafeDeleteRefactoring(Lookups.singleton(descriptor)));
        BaseRefactoringElement el = plugin.new APSafeDeleteRefactoringElement(FILTER, descriptor, new int[]{0, 0}, "", "servlet-filter>#hello-filter");
        el.performChange();
        String after = descriptor.asText();
        assertFalse(after, after.contains("servlet-filter"));
        assertTrue(after, after.contains("<web-resource key=\"hello-resources\""));
        el.undoChange();
        assertEquals(before, descriptor.asText());
    }
}
