package pelritec.shimo.Home
