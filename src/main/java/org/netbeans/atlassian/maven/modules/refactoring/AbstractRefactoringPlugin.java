/*
 * Shared base for the refactoring plugins that read the plugin descriptor: its pre-checks report
 * no problems, and it offers helpers that subclasses call from prepare. examineLookup resolves the
 * selected Java element into an InfoHolder, and checkAP scans the project's plugin descriptor for
 * attributes naming a given fully qualified class. checkAP works in two passes. It first collects
 * preview elements through the subclass's createAPRefactoring, then applies the elements' model
 * operations to a temporary copy of the descriptor and gives every element a diff between the
 * original and that copy.
 */
package org.netbeans.atlassian.maven.modules.refactoring;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;

import org.codehaus.plexus.util.IOUtil;
import org.netbeans.api.diff.DiffController;
import org.netbeans.api.diff.StreamSource;
import org.netbeans.api.java.source.CancellableTask;
import org.netbeans.api.java.source.CompilationController;
import org.netbeans.api.java.source.JavaSource;
import org.netbeans.api.java.source.TreePathHandle;
import org.netbeans.api.project.Project;
import org.netbeans.api.queries.FileEncodingQuery;
import org.netbeans.atlassian.maven.api.model.AtlassianProject;
import org.netbeans.atlassian.maven.modules.model.APComponent;
import org.netbeans.atlassian.maven.modules.model.APExtensibilityElement;
import org.netbeans.atlassian.maven.modules.model.APModel;
import org.netbeans.atlassian.maven.modules.model.APQName;
import org.netbeans.modules.maven.model.ModelOperation;
import org.netbeans.modules.maven.model.Utilities;
import org.netbeans.modules.refactoring.api.AbstractRefactoring;
import org.netbeans.modules.refactoring.api.Problem;
import org.netbeans.modules.refactoring.spi.RefactoringElementsBag;
import org.netbeans.modules.refactoring.spi.RefactoringPlugin;
import org.netbeans.modules.xml.xam.ModelSource;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.Lookup;

/**
 * Abstract class to have technique and common delegates in one place for the refactoring plugins. 
 * 
 */
public abstract class AbstractRefactoringPlugin implements RefactoringPlugin{

        private static final Logger LOG = Logger.getLogger(AbstractRefactoringPlugin.class.getName());
        /**
         * The refactoring instance.
         */
        protected  AbstractRefactoring refactoring;

        public AbstractRefactoringPlugin(AbstractRefactoring refactoring) {
            this.refactoring = refactoring;
        }

        
        @Override
        public Problem preCheck() {
            return null;
        }

        @Override
        public Problem checkParameters() {
            return null;
        }

        
        /**
         * Looks for the presence of a String inside a file specified. Returns the index of the first line containing the substring.
         * @param fo the file to look at.
         * @param classToLookFor substring to find.
         * @return the line no. or -1 if not found..
         */
        protected final int checkContentOfFile(FileObject fo, String classToLookFor) {
            BufferedReader reader = null;
            try {
                 // The file is always decoded as UTF-8, whatever encoding the project declares for
                 // it.
                 reader = new BufferedReader(new InputStreamReader(fo.getInputStream(), "UTF-8"));
                 // Line indexes are zero-based: a match on the third line returns 2.
                 int counter = 0;
                 String line = reader.readLine();
                 while (line != null) {
                    if (line.contains(classToLookFor)) {
                        return counter;
                    }
                    line = reader.readLine();
                    counter++;
                 }
            } catch (IOException exc) {
                //whatever, just return -1.
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException x) {}
                }
            }
            // Reached when no line contains the substring, including an empty file, or when
            // reading failed with an IOException.
            return -1;
        }
 
        /**
         * Plain result record for examineLookup. Every field keeps its default when the element
         * cannot be resolved or the file has no Java source, so callers then see isClass, isMethod
         * and isConstructor all false.
         */
        protected static class InfoHolder {
            public String name = null;
            public String fullName = null;
            public boolean isClass = false;
            public boolean isMethod = false;
            public boolean isConstructor = false;
            public boolean isPublic = false;
            public boolean isStatic = false;
            /**
             * True only for a method with exactly one parameter whose declared type is
             * org.openide.filesystems.FileObject.
             */
            public boolean hasFileObjectParam = false;
            /**
             * Set for methods and constructors that take no parameters; never set for classes.
             */
            public boolean hasNoParams = false;
        }
        
        /**
         * Examines the lookup content and collets info about the affected java elements and stores that in an instance of InfoHolder class.
         * @param lkp the lookup to check
         * @return info holder with relevant info inside.
         * @throws IOException in case something goes wrong.
         */
        protected final InfoHolder examineLookup(Lookup lkp) throws IOException {
            // The lookup must carry a TreePathHandle, because its file is used below to obtain the
            // JavaSource.
            final TreePathHandle handle = lkp.lookup(TreePathHandle.class);
            final InfoHolder infoholder = new InfoHolder();
            // The anonymous task has no result of its own; it records everything into the final
            // infoholder captured from this method.
            CancellableTask<CompilationController> info = new CancellableTask<CompilationController>() {

                @Override
                public void run(CompilationController info) throws Exception {
                    // Elements can be resolved from the handle only once the source has reached
                    // the RESOLVED phase.
                    info.toPhase(JavaSource.Phase.RESOLVED);
                    Element element = handle.resolveElement(info);
                    // An unresolvable handle leaves the holder with its defaults.
                    if (element == null) {
                        return;
                    }
                    infoholder.name = element.getSimpleName().toString();
                    // Classes and interfaces are treated alike. Other kinds, such as enums,
                    // annotations or fields, match none of the branches and record only the simple
                    // name.
                    if (element.getKind() == ElementKind.CLASS || element.getKind() == ElementKind.INTERFACE) {
                        infoholder.isClass = true;
                        TypeElement te = (TypeElement)element;
                        infoholder.fullName = te.getQualifiedName().toString();
                    } else if (element.getKind() == ElementKind.METHOD) {
                        infoholder.isMethod = true;
                        ExecutableElement ee = (ExecutableElement)element;
                        // The fullName of a method or constructor is the qualified name of its
                        // enclosing type, not of the member itself.
                        TypeElement te = (TypeElement)ee.getEnclosingElement();
                        infoholder.fullName = te.getQualifiedName().toString();
                        infoholder.isPublic = ee.getModifiers().contains(Modifier.PUBLIC);
                        infoholder.isStatic = ee.getModifiers().contains(Modifier.STATIC);
                        List<? extends VariableElement> lst = ee.getParameters();
                        
                        // With two or more parameters the flag stays false, with one the loop
                        // below tests its type, and with none hasNoParams is set. For example,
                        // foo(FileObject f) gives hasFileObjectParam true and hasNoParams false.
                        if (lst.size() > 1) {
                            infoholder.hasFileObjectParam = false;
                        } else {
                            if (lst.isEmpty()) {
                                infoholder.hasNoParams = true;
                            }
                            for (VariableElement el : lst) {
                                TypeMirror tm = el.asType();
                                // Only declared types can be compared by qualified name;
                                // primitives and arrays are skipped.
                                if (tm.getKind() == TypeKind.DECLARED) {
                                    TypeElement paramType = (TypeElement)((DeclaredType)tm).asElement();
                                    String fqn = paramType.getQualifiedName().toString();
                                    if ("org.openide.filesystems.FileObject".equals(fqn)) { //NOI18N
                                        infoholder.hasFileObjectParam = true;
                                    }
                                }
                            }                        
                        }
                    } else if (element.getKind() == ElementKind.CONSTRUCTOR) {
                        // Constructors record visibility and an empty parameter list, but isStatic
                        // and hasFileObjectParam stay false.
                        infoholder.isConstructor = true;
                        ExecutableElement ee = (ExecutableElement)element;
                        TypeElement te = (TypeElement)ee.getEnclosingElement();
                        infoholder.fullName = te.getQualifiedName().toString();
                        infoholder.isPublic = ee.getModifiers().contains(Modifier.PUBLIC);
                        List<? extends VariableElement> lst = ee.getParameters();
                        if (lst.isEmpty()) {
                            infoholder.hasNoParams = true;
                        }
                    }
                }

                @Override
                public void cancel() {
                }
            };
            JavaSource source = JavaSource.forFileObject(handle.getFileObject());
            // If no JavaSource exists for the file, the holder is returned with its defaults.
            if (source != null) {
                source.runUserActionTask(info, true);
            }
            return infoholder;
        }        
        
        /**
         * Fills the refactoringElements by the elements whose XML is containing the classname we are refactoring on.
         * @param project the project of the deleted item.
         * @param fqClassName the rename value
         * @param refactoringElements the list to be filled - will be shown in preview.
         */
        protected final void checkAP(Project project, final String fqClassName, RefactoringElementsBag refactoringElements) {
            // Without an AtlassianProject or a plugin descriptor file, nothing is added to the
            // bag.
            AtlassianProject prov = project.getLookup().lookup(AtlassianProject.class);
            if (prov == null) {  //should not happen
                return;
            }
            final FileObject APFO = prov.getPluginDefinitionFileObject();
            if (APFO == null) {
                return;
            }
            ModelSource ms = Utilities.createModelSource(APFO);
            // refs keeps the elements in the order they are found, and that order later becomes
            // each element's diff index.
            final ArrayList<BaseRefactoringElement> refs = new ArrayList<>();
            //first just find the refactoring elements..
            APModel.performModelOperations(ms, new ModelOperation<APModel>() {

                @Override
                public void performOperation(APModel model) {
                    // Every top-level element is checked for class, and component-import also for
                    // interface. A web-item additionally has its condition and context-provider
                    // children checked for class; deeper nesting is not searched.
                    for (APExtensibilityElement el : model.getRoot().getExtElements()) {
                        checkAttributeValue(el, "class", generatePath(el));
                        if ("component-import".equals(el.getQName().getLocalPart())) {
                            checkAttributeValue(el, "interface", generatePath(el));
                        }
                        if ("web-item".equals(el.getQName().getLocalPart())) {
                            for (APExtensibilityElement el2 : el.getAnyElements()) {
                                if ("condition".equals(el2.getQName().getLocalPart()) || 
                                        "context-provider".equals(el2.getQName().getLocalPart())) {
                                    checkAttributeValue(el2, "class", generatePath(el2));
                                }
                            }
                        }
                    }
                }

                private void checkAttributeValue(APExtensibilityElement el, String attributeName, String uniquePath) {
                    String attr = el.getAttribute(attributeName);
                    // Comparison is exact, so a value naming a nested or differently written class
                    // is not matched.
                    if (attr != null && attr.equals(fqClassName)) {
                        // pos1 skips past the attribute name, the equals sign and the opening
                        // quote to the first character of the value, and pos2 backs off the
                        // closing quote. For class, if the attribute starts at offset 10, pos1 is
                        // 10 + 7 = 17.
                        int pos1 = el.findAttributePosition(attributeName) + (attributeName+"=\"").length();
                        int pos2 = el.findAttributeEndPosition(attributeName) - "\"".length(); 
                        // The display text escapes the angle brackets as entities and bolds the
                        // class name, for display as HTML.
                        String dn = "&lt;"+el.getQName().getLocalPart() + " "+attributeName+"=<b>"+fqClassName+"</b>&gt;";
                        BaseRefactoringElement elem = createAPRefactoring(fqClassName, APFO, new int[] {pos1, pos2}, dn, uniquePath);
                        // A subclass may return null to drop a match.
                        if (elem != null) {
                            refs.add(elem);
                        }
                    }
                }
                
                // Builds the lookup key that rename uses. Walking upward, each extension element
                // prepends its local name plus '>' and, if it has a key attribute, appends '#' and
                // that key. A condition inside web-item key="w1" gives web-item>condition>#w1.
                private String generatePath(APExtensibilityElement el) {
                    String toRet = "";
                    for (APComponent par = el; par != null; par = par.getParent()){
                        if (par instanceof APExtensibilityElement) {
                            APExtensibilityElement parent = (APExtensibilityElement) par;
                            toRet = parent.getQName().getLocalPart() + ">" + toRet;
                            String key = parent.getAnyAttribute(APQName.createQName("key"));
                            if (key != null) {
                                toRet = toRet + "#" + key;
                            }
                        } else {
                            // The walk stops at the first ancestor that is not an extension
                            // element.
                            break;
                        }
                    }
                    return toRet;
                }
            });            
            
            //then set them the operation which changes the file
            try {
                Charset enc = FileEncodingQuery.getEncoding(APFO);
                // The second pass works on a byte copy of the descriptor in a temporary file, so
                // the preview operations never touch the real descriptor.
                File file = File.createTempFile("Atlassian-plugin-diff", "xml");
                file.deleteOnExit();
                FileObject fob = FileUtil.toFileObject(file);
                InputStream in = APFO.getInputStream();
                OutputStream out = fob.getOutputStream();
                try {
                    FileUtil.copy(in, out);
                } finally {
                    IOUtil.close(in);
                    IOUtil.close(out);
                }
                ModelSource ms2 = Utilities.createModelSource(fob);
                
                // Elements whose getPerformOperation returns null contribute nothing; if all of
                // them do, the copy stays identical to the original.
                List<ModelOperation<APModel>> opers = new ArrayList<>();
                for (BaseRefactoringElement el : refs) {
                    if (el.getPerformOperation() != null) {
                        opers.add(el.getPerformOperation());
                    }
                }
                // All operations run together against the copy's model, producing the changed side
                // of the diff.
                APModel.performModelOperations(ms2, opers.toArray(new ModelOperation[0]));
                // Both sides are read with the descriptor's own encoding so that the diff compares
                // like text.
                InputStreamReader isr = new InputStreamReader(APFO.getInputStream(), enc);
                InputStreamReader isr2 = new InputStreamReader(FileUtil.toFileObject(file).getInputStream(), enc);
                StreamSource ss1 = StreamSource.createSource("Baseline", APFO.getNameExt(), "text/xml", isr);
                StreamSource ss2 = StreamSource.createSource("Changed", "Refactored "+APFO.getNameExt(), "text/xml", isr2);
                // One DiffController serves every element.
                DiffController c = DiffController.create(ss1, ss2);
                int count = 0;
                for (BaseRefactoringElement el : refs) {
                    // Each element gets the shared diff plus its position in refs, which follows
                    // the order in which the matches were found.
                    el.setDiffController(c, count);
                    count++;
                    refactoringElements.add(refactoring, el);
                }
            } catch (IOException e) {
                // If the copy or the diff cannot be built, the elements are still reported, only
                // without a diff controller.
                for (BaseRefactoringElement el : refs) {
                    refactoringElements.add(refactoring, el);
                }
            }
        }
 

        /**
         * Creates a refactoring element implementation to be displayed in the refactoring preview. 
         * @param fqname - the name affected.
         * @param file - the file which is being affected
         * @param loc - location
         * @param displayName - displaying
         * @param uniquePath  - path
         * @return instance of BaseRefactoringElement to be populated.
         */
        protected abstract BaseRefactoringElement createAPRefactoring(String fqname, FileObject file, int[] loc, String displayName, String uniquePath);

    }
