// Stand-in for the host IDE's breakpoint attachment extension point; holds only what this project calls.
package com.intellij.platform.debugger.impl.frontend;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.platform.debugger.impl.shared.proxy.XBreakpointAttachment;
import com.intellij.platform.debugger.impl.shared.proxy.XLineBreakpointProxy;
import kotlinx.coroutines.CoroutineScope;

public interface FrontendXLineBreakpointAttachmentProvider {
  ExtensionPointName<FrontendXLineBreakpointAttachmentProvider> EP_NAME =
    ExtensionPointName.create("com.intellij.xdebugger.lineBreakpointAttachmentProvider");

  XBreakpointAttachment createAttachment(XLineBreakpointProxy breakpoint, CoroutineScope breakpointScope);
}
