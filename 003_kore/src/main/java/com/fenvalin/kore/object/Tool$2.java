package com.fenvalin.kore.object;
