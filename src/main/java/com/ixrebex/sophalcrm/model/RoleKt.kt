package com.ixrebex.sophalcrm.model
